/*
 * Turns the stored low-battery preferences, plus the caller's enabled flag, into a state code of
 * 0, 1 or 2, logs it under "UVSLowBatteryScenario" and returns it.
 */
package com.dornero.uvs.carlink.scenario;

import android.util.Log;

import com.dornero.uvs.carlink.preference.CarlinkPreferences;

public class LowBatteryStateCalculator {
     public static int computeBatteryState(CarlinkPreferences preferences, boolean lowBatteryEnabled) {
         int batteryState;
         // When the action is set, the NoSet flag decides between the stored action value (true
         // gives 1, false gives 0) and the fixed 2.
         if (preferences.isLowBatteryActionSet()) {
             if (preferences.isLowBatteryActionNoSet()) {
                 batteryState = preferences.isLowBatteryActionValue() ? 1 : 0;
             } else {
                 batteryState = 2;
             }
         } else if (preferences.isLowBatteryActionValue()) {
             // Example: action value true, flag false and stored value 5 give 0; flag true, or a
             // stored value of 0, give 1.
             if (!lowBatteryEnabled && preferences.getLowBatteryValue() != 0) {
                 batteryState = 0;
             } else {
                 batteryState = 1;
             }
         } else {
             batteryState = 2;
         }
         Log.i("UVSLowBatteryScenario",  "getBatteryState = " + batteryState);
         return batteryState;
     }
}
