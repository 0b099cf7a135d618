/*
 * Turns in-process broadcasts, sent through LocalBroadcastManager with a fixed set of action
 * strings, into calls on one UVSEngineListener. register stores the listener and subscribes to
 * every action at once. unregister unsubscribes and drops both listener and context, so the
 * instance cannot be registered again. createBatteryLevelIntent builds the one broadcast here with
 * extras, using the names onReceive reads back.
 */
package com.dornero.uvs.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class UVSEngineBR extends BroadcastReceiver {

    private Context context;
    private UVSEngineListener listener;

    public UVSEngineBR(Context context) {
        this.context = context;
    }

    /**
     * Stores the listener before registering, so a broadcast delivered right after registration
     * finds it.
     */
    public void register(UVSEngineListener listener) {
        this.listener = listener;
        // The constructor's action plus eight more below; an action missing from this filter never
        // reaches onReceive.
        IntentFilter filter = new IntentFilter("safe_driving");
        filter.addAction("ManufacturerMainButton");
        filter.addAction("LaunchDial");
        filter.addAction("POWER_MONITOR_START");
        filter.addAction("LOWBATTERYCHECK_YES");
        filter.addAction("LOWBATTERYCHECK_NO");
        filter.addAction("battery_level");
        filter.addAction("RESTORE_SINK_OPTION_VALUE");
        filter.addAction("test_accessibility");
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    public void unregister() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        listener = null;
        context = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Each action maps to exactly one listener call, and every branch checks listener first,
        // so a broadcast with no listener set is ignored.
        if ("safe_driving".equals(action)) {
            // A missing extra reads as false.
            boolean safeDriving = intent.getBooleanExtra("safe_driving", false);
            if (listener != null) {
                listener.onSafeDriving(safeDriving);
            }
        } else if ("ManufacturerMainButton".equals(action)) {
            if (listener != null) {
                listener.onManufacturerButton();
            }
        } else if ("LaunchDial".equals(action)) {
            if (listener != null) {
                listener.onLaunchDial();
            }
        } else if (intent.getAction().equals("POWER_MONITOR_START")) {
            if (listener != null) {
                listener.onPowerMonitorStart();
            }
        } else if (intent.getAction().equals("battery_level")) {
            // Without a level extra the level defaults to 15, and without isShowBattery the flag
            // is false.
            int batteryLevel = intent.getIntExtra("level", 15);
            boolean isShowBattery = intent.getBooleanExtra("isShowBattery", false);
            if (listener != null) {
                listener.onBatteryLevel(batteryLevel, isShowBattery);
            }
        } else if (intent.getAction().equals("LOWBATTERYCHECK_YES")) {
            if (listener != null) {
                listener.onLowBatteryYes();
            }
        } else if (intent.getAction().equals("LOWBATTERYCHECK_NO")) {
            if (listener != null) {
                listener.onLowBatteryNo();
            }
        } else if (intent.getAction().equals("RESTORE_SINK_OPTION_VALUE")) {
            if (listener != null){
                listener.onRestoreSinkOption();
            }
        } else if (intent.getAction().equals("test_accessibility")) {
            if (listener != null){
                listener.onTestAccessibility();
            }
        }
    }

    /**
     * Uses the same action and extra names that the battery_level branch of onReceive reads, so
     * changing one means changing the other.
     */
    public static Intent createBatteryLevelIntent(int level, boolean isShow) {
        Intent batteryLevelIntent = new Intent("battery_level");
        batteryLevelIntent.putExtra("level", level);
        batteryLevelIntent.putExtra("isShowBattery", isShow);
        return batteryLevelIntent;
    }

    /**
     * Each method matches one action string in the filter built by register.
     */
    public interface UVSEngineListener {

        public void onSafeDriving(boolean isSafeDiriving);

        public void onManufacturerButton();

        public void onLaunchDial();

        public void onPowerMonitorStart();

        public void onBatteryLevel(int level, boolean isShow);

        public void onLowBatteryYes();

        public void onLowBatteryNo();

        public void onRestoreSinkOption();

        public void onTestAccessibility();
    }
}
