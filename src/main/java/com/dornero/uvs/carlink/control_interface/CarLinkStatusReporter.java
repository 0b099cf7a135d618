/*
 * Publishes the link's state as broadcasts on three actions. STATUS_CHANGED carries an int status:
 * 0 stop, 1 running, 2 not mirroring, 3 mirroring. CONTROL_FAILED carries an int fail_reason (1
 * install, 2 update, 3 low battery, 4 no hotspot) plus extras that depend on the reason. INFO
 * carries an int info code. Status reports are sticky, while failure, info and UI reports are
 * ordinary broadcasts, and every report is also logged under the tag CarLinkInterface.
 */
package com.dornero.uvs.carlink.control_interface;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dornero.uvs.core.wifi.HotspotInfo;

public class CarLinkStatusReporter {

    private static Intent createStatusIntent(int status) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("carlink.intent.action.STATUS_CHANGED");
        statusIntent.putExtra("status", status);
        return statusIntent;
    }

    private static Intent createFailIntent(int reason) {
        Intent failIntent = new Intent();
        failIntent.setAction("carlink.intent.action.CONTROL_FAILED");
        failIntent.putExtra("fail_reason", reason);
        return failIntent;
    }

    private static Intent createInfoIntent(int info) {
        Intent infoIntent = new Intent();
        infoIntent.setAction("carlink.intent.action.INFO");
        infoIntent.putExtra("info", info);
        return infoIntent;
    }

    public static void reportStop(Context context) {
        Log.i("CarLinkInterface", "report STOP");
        // Sticky, so a receiver registered later still gets the latest status; each status report
        // replaces the one before.
        context.sendStickyBroadcast(createStatusIntent(0));
    }

    public static void reportRunning(Context context) {
        Log.i("CarLinkInterface", "report RUNNING");
        context.sendStickyBroadcast(createStatusIntent(1));
    }

    public static void reportMirroringStatus(Context context, boolean isMirroring) {
        Log.i("CarLinkInterface", "report reportStatusMirroring isMirroring = " + isMirroring);
        // Example: isMirroring true sends status 3, and false sends 2.
        context.sendStickyBroadcast( isMirroring ? createStatusIntent(3) : createStatusIntent(2));
    }

    public static void reportUiStarted(Context context) {
        Log.i("CarLinkInterface", "report UI START");
        Intent intent = new Intent();
        intent.setAction("carlink.intent.action.UI_STATUS_CHANGED");
        intent.putExtra("status", 0);
        // Not sticky, so only receivers registered at send time see it. It uses its own action,
        // with status 0.
        context.sendBroadcast(intent);
    }

    /**
     * Reported as failure reason 1, with the package name, app name and notice text as extras.
     */
    public static void reportInstall(Context context, String packageName, String appName, String noti) {
        Log.i("CarLinkInterface", "report INSTALL for " + packageName);
        Intent intent = createFailIntent(1);
        intent.putExtra("installPackageName", packageName);
        intent.putExtra("installPackageAppName", appName);
        intent.putExtra("installPackageNoti", noti);
        context.sendBroadcast(intent);
    }

    public static void reportUpdate(Context context, String packageName, int versionCode, String appName,
            String noti) {
        Log.i("CarLinkInterface", "report UPDATE for " + packageName);
        Intent intent = createFailIntent(2);
        intent.putExtra("updatePackageName", packageName);
        intent.putExtra("updatePackageAppName", appName);
        intent.putExtra("updatePackageVersionCode", versionCode);
        intent.putExtra("updatePackageNoti", noti);
        context.sendBroadcast(intent);
    }

    /**
     * Sends an update report with fixed values: package and notice "test", app name "install",
     * version code 100.
     */
    public static void reportTestUpdate(Context context) {
        String packageName = "test";
        int versionCode = 100;
        String appName = "install";
        String noti = "test";
        reportUpdate(context, packageName, versionCode, appName, noti);
    }

    /**
     * The level is passed through unchanged under batteryLevel.
     */
    public static void reportLowBattery(Context context, int level) {
        Log.i("CarLinkInterface", "report FAIL( low battery )");
        Intent intent = createFailIntent(3);
        intent.putExtra("batteryLevel", level);
        context.sendBroadcast(intent);
    }

    public static void reportNoHotspot(Context context) {
        Log.i("CarLinkInterface", "report FAIL( no hotspot mode )");
        Intent intent = createFailIntent(4);
        context.sendBroadcast(intent);
    }

    /**
     * Info code 1 carries the hotspot on/off flag, SSID, password and security name, and info must
     * not be null. Receivers must read the security key exactly as spelled, infoHotspotTyep.
     */
    public static void reportInfo(Context context, HotspotInfo info) {
        Log.i("CarLinkInterface", "report Info - " + info);
        Intent intent = createInfoIntent(1);
        intent.putExtra("infoHotspotOnOff", info.isEnabled());
        intent.putExtra("infoHotspotSSID", info.getSsid());
        intent.putExtra("infoHotspotPass", info.getPassword());
        intent.putExtra("infoHotspotTyep", info.getSecurityName());
        context.sendBroadcast(intent);
    }

}
