package com.dornero.uvs.core;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the phone's screen on while the low-battery warning is up. acquire and release may be
 * called in any order and any number of times.
 */
public class LowBatteryNotifier {
    private PowerManager.WakeLock wakeLock;

    public LowBatteryNotifier(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "uvs:low_battery");
        wakeLock.setReferenceCounted(false);
    }

    public void acquire() {
        wakeLock.acquire();
    }

    public void release() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
