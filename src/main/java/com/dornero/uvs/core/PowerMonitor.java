/*
 * Watches battery broadcasts and calls onLowBattery when the level falls to or below a threshold
 * while not charging. Broadcasts and enable both feed checkBatteryLevel, which does nothing before
 * enable runs or before setLowBatteryLevel arms a report. Charging above the threshold re-arms it.
 * Static helpers read the current battery and screen state on demand without keeping a
 * registration.
 */
package com.dornero.uvs.core;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

public class PowerMonitor extends BroadcastReceiver {

    Context context;
    boolean registered = false;
    int lowBatteryLevel = 0;
    boolean enabled = false;
    /**
     * Starts true, so no report is made until setLowBatteryLevel arms it.
     */
    boolean lowBatteryReported = true;
    /**
     * When set, the next low-battery crossing is marked as reported without calling the listener,
     * and the flag is then cleared.
     */
    boolean ignoreNextCharge = false;
    boolean unused = false;
    int unusedCounter = 0;

    public interface BatteryLevelListener {
        void onLowBattery(int level);
    }

    BatteryLevelListener listener;

    public PowerMonitor(Context context, BatteryLevelListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void startListening() {
        // Registering for the sticky battery-changed action makes the system deliver the current
        // battery state, but it is only acted on once enable has run.
        registerBatteryReceiver();
    }

    public void stopListening() {
        enabled = false;
        unregisterBatteryReceiver();
    }

    public void enable() {
        enabled = true;
        // Checks the current level at once instead of waiting for the next broadcast.
        checkBatteryLevel(getBatteryLevel(context), isCharging(context));
    }

    public void setLowBatteryLevel(int level, boolean ignoreNextCharge) {
        if (level < 0 || level > 100) {
            throw new IllegalArgumentException("Invalid low battery level " + level +
                    ", it must be value between 0 and 100");
        }
        // Re-arms the report, so if the battery is already at or below the new level and not
        // charging, the next check reports it.
        this.lowBatteryReported = false;
        this.ignoreNextCharge = ignoreNextCharge;
        this.lowBatteryLevel = level;
    }

    private void checkBatteryLevel(int level, boolean charging) {
        if (enabled) {
            // Example with threshold 15: level 14 unplugged reports once; 13 stays silent; plugged
            // in at 16 re-arms; unplugged again at 15 reports again. A level equal to the
            // threshold counts as low but does not re-arm.
            if (!lowBatteryReported && level <= lowBatteryLevel && !charging) {
                lowBatteryReported = true;
                if (ignoreNextCharge) {
                    ignoreNextCharge = false;
                } else {
                    listener.onLowBattery(level);
                }
            }
            else if (charging && level > lowBatteryLevel && lowBatteryReported) {
                lowBatteryReported = false;
            }
        }
    }

    private void handleBatteryIntent(Intent intent) {
        // Are we charging / charged?
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                BatteryManager.BATTERY_STATUS_UNKNOWN);
        int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Divides in float before scaling, then the cast truncates; raw 3 on scale 4 gives 75.
        int level = (int) ((float) rawlevel / scale * 100);
        // How are we charging?
        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        // A plugged-in device counts as charging even when its status says otherwise, for example
        // when full.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || chargePlug > 0;
        checkBatteryLevel(level, isCharging);
    }

    private void registerBatteryReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_BATTERY_OKAY);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        context.registerReceiver(this, filter);
        registered = true;
    }

    private void unregisterBatteryReceiver() {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The low and okay actions go through the same handler as level changes.
        if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            handleBatteryIntent(intent);
        } else if (action.equals(Intent.ACTION_BATTERY_LOW)) {
            handleBatteryIntent(intent);
        } else if (action.equals(Intent.ACTION_BATTERY_OKAY)) {
            handleBatteryIntent(intent);
        }
    }

    public static int getBatteryLevel(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver only returns the current sticky battery intent; nothing stays
        // registered.
        Intent intent = context.registerReceiver(null, filter);
        int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Are we charging / charged?
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                BatteryManager.BATTERY_STATUS_UNKNOWN);
        // How are we charging?
        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        // Same truncating float formula as handleBatteryIntent, so raw 1 on scale 2 gives 50.
        return (int) ((float) rawlevel / scale * 100);
    }

    public static boolean isCharging(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        Intent intent = context.registerReceiver(null, filter);
        // Are we charging / charged?
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                BatteryManager.BATTERY_STATUS_UNKNOWN);
        // How are we charging?
        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || chargePlug > 0;
    }

    public static boolean isScreenLocked(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        boolean interactive = true;
        boolean keyguard = false;
        // isInteractive exists from API 20; older releases fall back to isScreenOn, while the
        // keyguard is read the same way on both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            interactive = pm.isInteractive();
            keyguard = km.inKeyguardRestrictedInputMode();
        } else {
            interactive = pm.isScreenOn();
            keyguard = km.inKeyguardRestrictedInputMode();
        }
        // A screen that is off or a keyguard that is showing both count as locked; only a lit,
        // unlocked screen does not.
        boolean locked = !interactive || keyguard;
        Log.i("PowerMonitor", "isScreenLocked : interactive " + interactive
                + ", keyguard " + keyguard);
        return locked;
    }
}
