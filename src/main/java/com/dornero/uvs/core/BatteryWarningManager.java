/*
 * Turns low-battery events from a PowerMonitor into actions the user sees. start begins listening
 * with a threshold of 15, and configureThreshold can change it later. onLowBattery skips the work
 * while charging and asks LowBatteryStateCalculator for a state. It shows LowBatteryDialog for
 * state 1 or tells the BatteryListener the battery is critical for any other nonzero state.
 * acquireWakeLock and releaseWakeLock pass straight through to LowBatteryNotifier.
 */
package com.dornero.uvs.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dornero.uvs.carlink.dialog.LowBatteryDialog;
import com.dornero.uvs.carlink.preference.CarlinkPreferences;
import com.dornero.uvs.carlink.scenario.LowBatteryStateCalculator;

public class BatteryWarningManager implements PowerMonitor.BatteryLevelListener
{
    private Context context;
    private PowerMonitor powerMonitor;
    private LowBatteryNotifier notifier;
    private BatteryListener listener;
    private CarlinkPreferences preferences;

    public BatteryWarningManager(Context context, BatteryListener listener)
    {
        this.context = context;
        this.listener = listener;
        preferences = CarlinkPreferences.getInstance();
        powerMonitor = new PowerMonitor(this.context, this);
        notifier = new LowBatteryNotifier(context);
    }

    public void start()
    {
        powerMonitor.startListening();
        // The monitor flag is true only when the stored low-battery preference equals 2.
        powerMonitor.setLowBatteryLevel(15, preferences.getLowBatteryValue() == 2);
    }

    public void acquireWakeLock()
    {
        notifier.acquire();
    }

    public void releaseWakeLock()
    {
        notifier.release();
    }

    public void pause()
    {
        powerMonitor.enable();
    }

    public void release()
    {
        powerMonitor.stopListening();
        // Nulling the notifier makes a second release skip it.
        if (notifier != null)
        {
            notifier.release();
            notifier = null;
        }
    }

    @Override
    public void onLowBattery(int level)
    {
        // While charging no state is computed, so neither the dialog nor the critical callback
        // fires.
        if (PowerMonitor.isCharging(context))
            return;

        int result = LowBatteryStateCalculator.computeBatteryState(preferences, true);
        if (result == 0)
            return;

        if (result == 1)
            showLowBatteryDialog();
        else
            handleCriticalBattery();
    }

    public interface BatteryListener
    {
        void onBatteryCritical();
    }

    public void configureThreshold(int level, boolean monitor)
    {
        powerMonitor.setLowBatteryLevel(level, monitor);
    }

    private void showLowBatteryDialog()
    {
        Intent showIntent = new Intent(context, LowBatteryDialog.class);
        // The dialog activity starts through an immutable PendingIntent; if the intent was
        // cancelled, only an error is logged.
        PendingIntent pi = PendingIntent.getActivity(context, 0, showIntent, PendingIntent.FLAG_IMMUTABLE);
        try
        {
            pi.send();
        }
        catch (PendingIntent.CanceledException ex)
        {
            Log.e("eng-sce-power", ex.getMessage());
        }
    }

    private void handleCriticalBattery()
    {
        listener.onBatteryCritical();
    }
}
