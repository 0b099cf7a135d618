/*
 * Watches battery level through a PowerMonitor and keeps the display on through a WakeLockHolder,
 * the two being started and stopped separately. When the monitor reports a level change and the
 * device is not charging, ScenarioRules picks an action: 0 does nothing, 1 launches the
 * LowBatteryDialog activity, and any other value calls the LowBatteryListener.
 */
package com.dornero.uvs.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dornero.uvs.carlink.dialog.LowBatteryDialog;
import com.dornero.uvs.carlink.preference.PreferenceStore;
import com.dornero.uvs.carlink.scenario.ScenarioRules;

public class LowBatteryScenario implements PowerMonitor.BatteryListener {

    private Context context;
    private LowBatteryListener listener;
    private PowerMonitor batteryMonitor;
    private WakeLockHolder displayKeeper;

    private PreferenceStore preferences;

    public interface LowBatteryListener {
        void onLowBattery();
    }

    public LowBatteryScenario(Context context, LowBatteryListener listener) {
        this.context = context;
        this.listener = listener;
        preferences = PreferenceStore.getInstance();

        batteryMonitor = new PowerMonitor(this.context, this);
        displayKeeper = new WakeLockHolder(context);
    }

    public void startMonitoring() {
        batteryMonitor.start();
        // The threshold is applied after the monitor starts, always at 15, with the flag set only
        // when the stored battery option equals 2.
        batteryMonitor.setThreshold(15, preferences.getBatteryOption() == 2);
    }
    public void startKeeping() {
        displayKeeper.acquire();
    }

    public void stopKeeping() {
        displayKeeper.release();
    }

    public void stopMonitoring() {
        batteryMonitor.stop();
    }

    public void release() {
        batteryMonitor.release();
        // The keeper is nulled after release, so a later release call skips it.
        if (displayKeeper != null) {
            displayKeeper.release();
            displayKeeper = null;
        }
    }

    @Override
    public void onBatteryLevelChanged(int level) {
        // The reported level is not read; the choice depends only on the charging state and the
        // rules.
        if (!PowerMonitor.isCharging(context)) {
            int action = ScenarioRules.getLowBatteryAction(preferences, true);
            if (action != 0) {
                if (action == 1) {
                    showLowBatteryDialog();
                } else {
                    notifyLowBattery();
                }
            }
        }
    }

    public void setLowBatteryThreshold(int value, boolean flag) {
        batteryMonitor.setThreshold(value, flag);
    }

    private void showLowBatteryDialog() {
        Intent dialogIntent = new Intent(context, LowBatteryDialog.class);
        // The PendingIntent uses request code 0 and FLAG_IMMUTABLE; a CanceledException from send
        // is only logged.
        PendingIntent dialogPendingIntent = PendingIntent.getActivity(context, 0, dialogIntent, PendingIntent.FLAG_IMMUTABLE);
        try {
            dialogPendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            Log.e("eng-sce-power", e.getMessage());
        }
    }

    private void notifyLowBattery() {
        listener.onLowBattery();
    }
}
