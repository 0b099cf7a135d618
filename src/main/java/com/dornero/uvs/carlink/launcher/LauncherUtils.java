/*
 * Static launcher helpers. One lists the packages that provide a home screen, and one checks a
 * main-menu slot index.
 */
package com.dornero.uvs.carlink.launcher;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

public class LauncherUtils {

    public static List<String> getHomeAppPackages(PackageManager pm) {
        List<String> homePackages = new ArrayList<String>();
        Intent filter = new Intent(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> apps = pm.queryIntentActivities(filter, 0);
        for (ResolveInfo ri : apps) {
            // The settings package is left out, so it never joins the blocked list that
            // AppListManager builds from this result.
            if (ri.activityInfo.applicationInfo.packageName.equals("com.android.settings")) {
                continue;
            }
            homePackages.add(ri.activityInfo.packageName);
        }
        return homePackages;
    }

    /**
     * Accepts indexes 0 to 5 only. For example, 5 gives true and both 6 and -1 give false.
     */
    public static boolean isValidSlot(int slot) {
        if (slot < 0) {
            return false;
        } else if (slot < 6) {
            // the main menu has six slots
            return true;
        }
        return false;
    }
}
