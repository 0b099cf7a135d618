package com.dornero.uvs.core.accessibility;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

/**
 * Makes sure the engine's accessibility service (TopActivityAccessibility) is on before the phone
 * is mirrored or an app is launched for the car, so that its windows are seen. Turning it on needs
 * WRITE_SECURE_SETTINGS; without it the user's setting is left as it is.
 */
public class AccessibilityHelper {

    public static void init(Context context) {
        String service = new ComponentName(context.getPackageName(),
                TopActivityAccessibility.class.getName()).flattenToString();
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled != null && enabled.contains(service)) {
            return;
        }
        try {
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                    TextUtils.isEmpty(enabled) ? service : enabled + ":" + service);
            Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        } catch (SecurityException e) {
            Log.w("eng-acc-main", "accessibility service is off and cannot be turned on : " + e);
        }
    }

    public static void prepareLaunch(Context context) {
        init(context);
    }
}
