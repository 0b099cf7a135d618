/*
 * Checks and requests the app's runtime permissions and opens the system settings screens for
 * overlay access, write-settings access and app details. The constructor picks one of two
 * permission tables by SDK level, and every runtime check, request and rationale method walks that
 * table in order. An entry whose minimum SDK is above the running level is treated as granted or
 * skipped, so the methods only ask the system about permissions that exist on the device. Groups
 * tie entries together: hasNoPermanentlyDenied judges denial per group, and getRationaleItems
 * emits at most one title and description per group.
 */
package com.dornero.uvs.carlink.scenario;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.core.accessibility.TopActivityAccessibility;
import com.dornero.uvs.core.common.CommonLimits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

public class PermissionHelper {
    /**
     * One table row, holding the permission, its group and the lowest SDK level it applies to,
     * stored as a float; 0.0F makes the entry apply on every level.
     */
    private static class PermissionEntry {
        String group;
        String permission;
        float minSdk;

        PermissionEntry(String aGroup, String aPermission, float aMinSdk) {
            group = aGroup;
            permission = aPermission;
            minSdk = aMinSdk;
        }

        String getGroup() {
            return group;
        }

        String getPermission() {
            return permission;
        }

        float getMinSdk() {
            return minSdk;
        }

        @Override
        public String toString() {
            return "PermissionTable=[ group :" + group + ", permission : " + permission + ", min : " + minSdk + "]";
        }
    }
    // for android below 13
    static final PermissionEntry[] legacyPermissions = {
            new PermissionEntry(Manifest.permission_group.PHONE, Manifest.permission.CALL_PHONE, 0.0F),
            new PermissionEntry(Manifest.permission_group.PHONE, Manifest.permission.ANSWER_PHONE_CALLS, Build.VERSION_CODES.P),
            new PermissionEntry(Manifest.permission_group.STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, 0.0F),
            new PermissionEntry(Manifest.permission_group.PHONE, Manifest.permission.READ_PHONE_STATE, 0.0F),
            new PermissionEntry(Manifest.permission_group.MICROPHONE, Manifest.permission.RECORD_AUDIO, Build.VERSION_CODES.Q),
            // for Android 12
            new PermissionEntry(Manifest.permission_group.NEARBY_DEVICES, Manifest.permission.BLUETOOTH_SCAN, Build.VERSION_CODES.S),
            new PermissionEntry(Manifest.permission_group.NEARBY_DEVICES, Manifest.permission.BLUETOOTH_ADVERTISE, Build.VERSION_CODES.S),
            new PermissionEntry(Manifest.permission_group.NEARBY_DEVICES, Manifest.permission.BLUETOOTH_CONNECT, Build.VERSION_CODES.S)
    };
    // for android 13 & above
    static final PermissionEntry[] permissions = {
            new PermissionEntry(Manifest.permission_group.PHONE, Manifest.permission.CALL_PHONE, 0.0F),
            new PermissionEntry(Manifest.permission_group.PHONE, Manifest.permission.ANSWER_PHONE_CALLS, Build.VERSION_CODES.P),
            new PermissionEntry(Manifest.permission_group.PHONE, Manifest.permission.READ_PHONE_STATE, 0.0F),
            new PermissionEntry(Manifest.permission_group.MICROPHONE, Manifest.permission.RECORD_AUDIO, Build.VERSION_CODES.Q),
            // for Android 12 & above
            new PermissionEntry(Manifest.permission_group.NEARBY_DEVICES, Manifest.permission.BLUETOOTH_SCAN, Build.VERSION_CODES.S),
            new PermissionEntry(Manifest.permission_group.NEARBY_DEVICES, Manifest.permission.BLUETOOTH_ADVERTISE, Build.VERSION_CODES.S),
            new PermissionEntry(Manifest.permission_group.NEARBY_DEVICES, Manifest.permission.BLUETOOTH_CONNECT, Build.VERSION_CODES.S),
            // for android 13 & above
            new PermissionEntry(Manifest.permission_group.NOTIFICATIONS, Manifest.permission.POST_NOTIFICATIONS, Build.VERSION_CODES.TIRAMISU)
    };
    /**
     * Title and description string resources per group name; getRationaleItems takes the first
     * match and leaves both texts null when no group name matches.
     */
    static final PermissionGroup[] permissionGroups = {
            new PermissionGroup(Manifest.permission_group.PHONE, R.string.permission_string_phone, R.string.permission_desc_phone),
            new PermissionGroup(Manifest.permission_group.STORAGE, R.string.permission_string_storage, R.string.permission_desc_storage),
            new PermissionGroup(Manifest.permission_group.MICROPHONE, R.string.permission_string_microphone, R.string.permission_desc_microphone),
            new PermissionGroup(Manifest.permission_group.NEARBY_DEVICES, R.string.permission_string_nearby_device, R.string.permission_desc_nearby_device),
            new PermissionGroup(Manifest.permission_group.NOTIFICATIONS, R.string.STR_TEXT_HM_PMR_NOTF_1, R.string.STR_TEXT_HM_PMR_NOTF_2)
    };
    Context context;
    /**
     * Chosen once in the constructor and never changed; every runtime check and request method
     * iterates this table.
     */
    PermissionEntry[] activePermissions;

    public PermissionHelper(Context aContext) {
        this.context = aContext;
        // TIRAMISU and above use the table that drops WRITE_EXTERNAL_STORAGE and adds
        // POST_NOTIFICATIONS; lower levels use the legacy table.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            activePermissions = permissions;
        else
            activePermissions = legacyPermissions;
    }

    /**
     * Checks only the special accesses, not the runtime table: the accessibility service when
     * CommonLimits.useAccessibility is on, then overlay and write-settings access on M and above.
     */
    public boolean hasAllPermissions() {
        if (CommonLimits.useAccessibility && !TopActivityAccessibility.isServiceEnabled(context)) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return canDrawOverlays() && canWriteSettings();
        }
        // under M, all permissions granted in installation
        return true;
    }

    public boolean allPermissionsGranted() {
        // count the permissions that are not granted
        int[] state = new int[activePermissions.length];
        int idx = 0;
        for (PermissionEntry entry : activePermissions) {
            state[idx++] = getPermissionState(context, entry);
        }
        int count = 0;
        for (idx = 0; idx < activePermissions.length; ++idx) {
            if (state[idx] != PackageManager.PERMISSION_GRANTED)
                count++;
        }
        return count == 0;
    }

    /**
     * The int SDK level is promoted to float for the comparison. Example: on level 28 the
     * RECORD_AUDIO entry (minimum Q, 29) reports PERMISSION_GRANTED without asking the system.
     */
    public int getPermissionState(Context aContext, PermissionEntry aEntry) {
        return (aEntry.getMinSdk() <= Build.VERSION.SDK_INT) ? ContextCompat.checkSelfPermission(aContext, aEntry.getPermission()) : PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks the PackageManager about any permission and package name given, independent of the
     * table.
     */
    public boolean isPermissionGranted(String aPermission, String aPackageName) {
        PackageManager pm = context.getPackageManager();
        return pm.checkPermission(aPermission, aPackageName) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean requestPermissions(Activity aActivity) {
        // With a null argument the helper's context must itself be an Activity, or this cast
        // throws ClassCastException.
        if (aActivity == null) aActivity = (Activity) context;
        LinkedList<String> requiredList = new LinkedList<>();
        // Same per-entry test as allPermissionsGranted, so entries above the running level are
        // never requested.
        for (PermissionEntry entry : activePermissions) {
            boolean isGranted = getPermissionState(context, entry) == PackageManager.PERMISSION_GRANTED;
            if (!isGranted)
                requiredList.add(entry.getPermission());
        }
        // False means nothing was requested; true means a request went out for exactly the missing
        // permissions, in table order.
        if (requiredList.size() == 0) {
            return false;
        } else {
            String[] arrays = new String[requiredList.size()];
            int index = 0;
            for (String val : requiredList)
                arrays[index++] = val;
            // Request code 0 is what the activity receives back in its permission result callback.
            ActivityCompat.requestPermissions(aActivity, arrays, 0);
            return true;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean canDrawOverlays() {
        return Settings.canDrawOverlays(context);
    }

    /**
     * Returns false when some group counts as permanently denied, meaning every applicable entry
     * in it is not granted and has no rationale to show.
     */
    public boolean hasNoPermanentlyDenied(Activity aActivity) {
        if (aActivity == null) aActivity = (Activity) context;

        HashMap<String, Boolean> groups = new HashMap<String, Boolean>();
        for (PermissionEntry entry : activePermissions) {
            try {
                boolean flag = (entry.getMinSdk() > Build.VERSION.SDK_INT);
                // Entries above the running level take no part, so a group whose entries all lie
                // above it never appears in the map.
                if (flag) continue;
                boolean isGranted = (ContextCompat.checkSelfPermission(context, entry.getPermission()) == PackageManager.PERMISSION_GRANTED);
                boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(aActivity, entry.getPermission());
                Log.i("UVSPermissionUtil", "permission " + entry + "granted:" + isGranted + " - shouldShow " + shouldShow);
                // The first entry of a group sets its flag; later entries overwrite only while it
                // is still true, so one false entry fixes the group at false. Example: CALL_PHONE
                // granted gives PHONE false, and a later READ_PHONE_STATE denied without rationale
                // cannot turn it back to true.
                if (!groups.containsKey(entry.getGroup()) || groups.get(entry.getGroup())) {
                    groups.put(entry.getGroup(), !isGranted && !shouldShow);
                }
            } catch (IllegalArgumentException e) {
                Log.e("UVSPermissionUtil", "Pass unknown Permission : " + entry.getPermission());
            }
        }
        Set<String> keys = groups.keySet();
        // True when no group is flagged, including when no entry applied at all.
        for (String key : keys) {
            if (groups.get(key)) {
                return false;
            }
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void openOverlaySettings() {
        // Opens the overlay-access screen for this app's own package.
        Intent overlay = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK lets the screen start from a context that is not an Activity; NO_HISTORY and
        // CLEAR_TASK keep it out of the back stack once left.
        overlay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(overlay);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean canWriteSettings() {
        return Settings.System.canWrite(context);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void openWriteSettings() {
        Intent write = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context.getPackageName()));
        write.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(write);
    }

    /**
     * Same flags as the other settings screens, aimed at this app's own details page.
     */
    public void openAppSettings() {
        Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appSettingsIntent.setData(Uri.parse("package:" + context.getPackageName()));
        appSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(appSettingsIntent);
    }

    /**
     * Static variant that opens the details page of any package name, using the given context
     * instead of the helper's.
     */
    public static void openAppSettingsFor(Context aContext, String aPackageName) {
        Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appSettingsIntent.setData(Uri.parse("package:" + aPackageName));
        appSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        aContext.startActivity(appSettingsIntent);
    }

    /**
     * Builds one item per group that has an applicable, ungranted entry, in table order of that
     * group's first ungranted entry; empty when everything is granted.
     */
    public ArrayList<PermissionItem> getRationaleItems() {
        ArrayList<PermissionItem> result = new ArrayList<>();
        ArrayList<String> already = new ArrayList<>();
        for (PermissionEntry entry : activePermissions) {
            boolean flag = (entry.getMinSdk() > Build.VERSION.SDK_INT);
            // Skips entries above the running level and groups already emitted; a granted entry
            // does not mark its group, so a later ungranted entry of the same group still yields
            // the item.
            if (flag || already.contains(entry.getGroup())) continue;
            boolean isGranted = (ContextCompat.checkSelfPermission(context, entry.permission) == PackageManager.PERMISSION_GRANTED);
            if (isGranted) continue;
            String title = null;
            String desc = null;
            for (PermissionGroup g : permissionGroups)
                if (g.getGroup().equals(entry.getGroup())) {
                    title = context.getString(g.getTitleRes());
                    desc = context.getString(g.getDescriptionRes());
                    break;
                }
            // Example on level 31: CALL_PHONE granted, ANSWER_PHONE_CALLS denied adds the PHONE
            // item here, and READ_PHONE_STATE is then skipped.
            already.add(entry.getGroup());
            result.add(new PermissionItem(title, desc));
        }
        return result;
    }
}
