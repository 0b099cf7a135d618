/*
 * Decides from Build.MANUFACTURER and Build.MODEL whether a device supports full capture and
 * immersive mode. Both checks upper-case the values and match by prefix. A device passes unless
 * both its manufacturer and its model match the listed prefixes; a matching device is logged as a
 * warning and rejected.
 */
package com.dornero.uvs.core;

import android.os.Build;
import android.util.Log;

public class DeviceQuirks {
    /**
     * Returns false only for an LGE device whose model starts with a listed prefix. For example,
     * "LG-H900DS" matches "LG-H900"; the same model from another manufacturer returns true.
     */
    static public boolean isFullCaptureSupported()
    {
        final String[] manufs = {"LGE"};
        final String[] models = {"LG-F600","F600","LG-H900","H900","LG-H901","H901","LG-H960","H960","LG-H961","H961","LG-H968","H968","LG-VS990","VS990","LG-F650","F650","LG-K500","K500"};

        boolean found = false;
        for (int i = 0; i < manufs.length; i++)
        {
            if (Build.MANUFACTURER.toUpperCase().startsWith(manufs[i]))
            {
                found = true;
                break;
            }
        }

        // Any manufacturer not in the list passes without checking the model.
        if (!found) {
            return true;
        }

        found = false;
        for (int i = 0; i < models.length; i++)
        {
            if (Build.MODEL.toUpperCase().startsWith(models[i])){
                found = true;
                break;
            }
        }

        if (found) {
            Log.w("BugFixer", "===========================================================================");
            Log.w("BugFixer", "This device is possible only partial capture (MANUFACTURER : " + Build.MANUFACTURER + ", MODEL : " + Build.MODEL + ")");
            Log.w("BugFixer", "===========================================================================");
            return false;
        }

        return true;
    }

    /**
     * Fails first on any release below KitKat. After that it returns false only for a Samsung
     * model starting with "SHV-E170".
     */
    static public boolean canSupportImmersiveMode() {
        final String[] manufacturers = {"SAMSUNG"};
        final String[] models = {"SHV-E170"};

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Log.w("BugFixer", String.format("SDK_INT is too low (%d)", Build.VERSION.SDK_INT));
            return false;
        }

        boolean found = false;
        for (String mf: manufacturers) {
            if (Build.MANUFACTURER.toUpperCase().startsWith(mf))
            {
                found = true;
                break;
            }
        }

        if (!found) {
            return true;
        }

        found = false;
        for (String model: models) {
            if (Build.MODEL.toUpperCase().startsWith(model)){
                found = true;
                break;
            }
        }

        if (found) {
            Log.w("BugFixer", "===========================================================================");
            Log.w("BugFixer", "This device cannot support immersive mode (MANUFACTURER : " + Build.MANUFACTURER + ", MODEL : " + Build.MODEL + ")");
            Log.w("BugFixer", "===========================================================================");
            return false;
        }
        return true;
    }
}
