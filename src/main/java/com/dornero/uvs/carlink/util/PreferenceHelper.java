/*
 * Reads and writes single int values in the app's default SharedPreferences, returning the
 * caller's default or false when no preferences object is available.
 */
package com.dornero.uvs.carlink.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceHelper {

    public static int getInt(Context context,
                             String key,
                             int defaultValue) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (null != sharedPreferences) {
            // If key holds a value of another type, getInt throws ClassCastException.
            return sharedPreferences.getInt(key, defaultValue);
        }

        return defaultValue;
    }

    public static boolean putInt(Context context,
                                 String key,
                                 int value) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(key, value);

            // commit writes synchronously and returns whether the value was saved, which putInt
            // passes back to the caller.
            return editor.commit();
        }

        return false;
    }
}
