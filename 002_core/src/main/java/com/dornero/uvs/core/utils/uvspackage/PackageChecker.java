/*
 * Tracks three packages as PackageEntry records: this app's own package at index 0, the service
 * package at index 1 with a required permission, and a proxy package at index 2. The constructor
 * builds the list and then starts a LicenseManager watcher with itself as the
 * PackageWatchListener. The callbacks onPackageUpdate and onPackageNotFound compare installed
 * version codes, mark stored entries as needing an update, and tell the PackageCheckListener,
 * ending the check when the callback for the last index arrives. checkPackages returns clones with
 * install and permission state applied. stop cancels the timer and stops the watcher.
 */
package com.dornero.uvs.core.utils.uvspackage;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dornero.uvs.core.license.LicenseManager;

import java.util.ArrayList;
import java.util.Timer;

public class PackageChecker implements LicenseManager.PackageWatchListener {
    private Context context;
    /**
     * Entries are added in index order 0, 1, 2, so packages.get(i).index equals i; checkPackages
     * and finishIfLast depend on exactly three entries in this order.
     */
    ArrayList<PackageEntry> packages = new ArrayList<PackageEntry>();
    private Timer timer;
    private PackageCheckListener listener;
    LicenseManager watcher = new LicenseManager();

    public interface PackageCheckListener {
        void onUpdateRequired(int index, String packageName, String permission);

        void onCheckFinished(boolean hasAllPackages);
    }

    public PackageChecker(Context context, PackageCheckListener listener) {
        this.context = context;
        this.listener = listener;

        String engineServicePackage = this.context.getPackageName();
        String proxyPackage = UvsPackageUtil.getProxyPackageName();

        String uvsServicePackage = UvsPackageUtil.getInstance().getUvsPackageName();

        addEntry(engineServicePackage, 0, null);
        addEntry(uvsServicePackage, 1, "com.dornero.uvs.permission.ENGINE");
        addEntry(proxyPackage, 2, null);

        // The watcher is started only after all three entries exist, so any callback that reaches
        // checkVersion finds the full list.
        watcher.start(this);
    }

    private void addEntry(String packageName, int index, String permission) {
        packages.add(new PackageEntry(packageName, index, permission));
    }

    /**
     * getPermissionInfo succeeds when some installed package defines the permission and throws
     * NameNotFoundException otherwise, which maps to false; this tests that the permission is
     * declared, not that it is granted.
     */
    private boolean hasPermission(String registerPermission) {
        PackageManager pm = this.context.getPackageManager();
        try {
            pm.getPermissionInfo(registerPermission, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("UVSPackageManager", "required permission was NOT found");
            return false;
        }

        return true;
    }

    public static class PackageEntry implements Cloneable {
        String packageName;
        int index;
        String requiredPermission = null;
        /**
         * A later mark overwrites an earlier one, so only one state holds at a time; for example,
         * markInvalid followed by markNotInstalled leaves state 1.
         */
        int state = 0; // 0 ok, 1 not installed, 2 invalid, 4 update required
        String updatePackage;
        int updateVersionCode;

        @Override
        public Object clone() {
            Object o = null;
            try {
                o = super.clone();
            } catch (Exception e) {
                Log.e("UVSPackageManager", "can't clone object");
            }

            return o;
        }

        PackageEntry(String packageName, int index, String permission) {
            this.packageName = packageName;
            this.index = index;
            this.requiredPermission = permission;
        }

        /**
         * Passing false resets state to 0 and clears the update fields, which also erases a
         * not-installed or invalid mark.
         */
        public void setUpdate(boolean b, String packageName, int versionCode) {
            if (b) {
                this.state = 4;
                this.updatePackage = packageName;
                this.updateVersionCode = versionCode;
            } else {
                this.state = 0;
                updatePackage = "";
                updateVersionCode = 0;
            }
        }

        void markNotInstalled() {
            this.state = 1;
        }

        void markInvalid() {
            this.state = 2;
        }

        public boolean isUpdateAvailable() {
            return this.state == 4;
        }

        public boolean isNotInstalled() {
            return this.state == 1;
        }

        public boolean isInvalid() {
            return this.state == 2;
        }

        public int getUpdateVersionCode() {
            return updateVersionCode;
        }

        public String getPackageName() {
            return packageName;
        }

        public int getIndex() {
            return index;
        }

        public String getRequiredPermission() {
            return requiredPermission;
        }

        @Override
        public String toString() {
            return "package=[" + this.index + ", " + this.packageName + ", " + this.state + "]";
        }
    }

    /**
     * The marks go on clones, so the stored entries keep their update state, which only setUpdate
     * changes. For example, if the service package is installed but no installed package declares
     * its permission, the returned pis[1] has state 2.
     */
    public PackageEntry[] checkPackages() {
        PackageEntry[] pis = new PackageEntry[3];

        PackageEntry engine = packages.get(0);
        pis[0] = (PackageEntry) engine.clone();
        PackageEntry uvsService = packages.get(1);
        pis[1] = (PackageEntry) uvsService.clone();
        PackageEntry proxy = packages.get(2);
        pis[2] = (PackageEntry) proxy.clone();

        for (PackageEntry entry : packages) {
            // Check each entry in packages; if required entry is not present, update state of that package object
            // if entry is present in packages, then check for some permission and update packageInfo object

            PackageInfo pi = getInstalledPackageInfo(entry.getPackageName());
            if (pi != null) {
                if (entry.getRequiredPermission() != null) {
                    if (!hasPermission(entry.getRequiredPermission())) {
                        pis[entry.getIndex()].markInvalid();
                        Log.i("UVSPackageManager", "pis[" + entry.getIndex() + "] = " + pis[entry.getIndex()].state);
                    }
                }

                // Check whether the proxy package has been granted the ENGINE permission
                PackageManager pm = context.getPackageManager();
                // From here on, entry refers to the proxy entry, so the grant check below tests
                // the proxy package whichever entry the loop is on, and it marks pis[2].
                entry = packages.get(2);
                // flag ENGINE permission not available so invalid package
                if (pm.checkPermission("com.dornero.uvs.permission.ENGINE", entry.getPackageName()) == PackageManager.PERMISSION_DENIED) {
                    pis[entry.getIndex()].markInvalid();
                    continue;
                }
            } else {
                Log.i("UVSPackageManager", "checkPackagesInstalled : NotInstalled : " + entry);
                // A missing package marks its own clone with state 1 at the entry's index.
                pis[entry.getIndex()].markNotInstalled();
                Log.i("UVSPackageManager", "pis[" + entry.getIndex() + "] = " + pis[entry.getIndex()].state);
            }
        }
        return pis;
    }


    private void cancelTimer() {
        if (timer != null)
            timer.cancel();
    }

    public void stop() {
        cancelTimer();
        watcher.stop();
    }

    /**
     * Returns the first stored entry, in list order, whose state is 4, or null.
     */
    public PackageEntry getActivePackage() {
        for (PackageEntry entry : packages) {
            if (entry.isUpdateAvailable()) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Uses two passes, first counting and then filling, and returns null rather than an empty
     * array when no entry is waiting for an update.
     */
    public PackageEntry[] getActivePackages() {
        int count = 0;
        for (PackageEntry entry : packages) {
            if (entry.isUpdateAvailable()) {
                count++;
            }
        }

        PackageEntry[] entries = null;
        if (count > 0) {
            entries = new PackageEntry[count];
            int i = 0;
            for (PackageEntry entry : packages) {
                if (entry.isUpdateAvailable()) {
                    entries[i] = entry;
                    i++;
                }
            }
        }

        return entries;
    }

    /**
     * Scans the known package names and returns the first installed one that differs from the
     * current service package; it returns null when only the current one, or none, is installed.
     */
    public String findInvalidPackage() {
        ArrayList<String> ignorePackages = UvsPackageUtil.getUvsPackageNames();
        String currentPackage = UvsPackageUtil.getInstance().getUvsPackageName();


        for (String packageName : ignorePackages) {
            if (getInstalledPackageInfo(packageName) != null) {
                if (!currentPackage.equals(packageName)) {
                    Log.e("UVSPackageManager", "checkInvalidPackagesInstalled : invalid package installed : " + packageName);
                    return packageName;
                }
            }
        }
        return null;
    }

    /**
     * Entries are matched by package name. For example, with version 5 installed and 7 reported,
     * the entry gets state 4 and onUpdateRequired fires; an equal or higher installed version
     * leaves the entry unchanged, and a package that is not installed is only logged.
     */
    private void checkVersion(int index, String packageName, int versionCode, String requiredPermission) {
        for (PackageEntry entry : packages) {
            if (entry.getPackageName().equals(packageName)) {
                PackageInfo pi = getInstalledPackageInfo(entry.getPackageName());

                if (pi != null) {
                    if (pi.versionCode < versionCode) {
                        entry.setUpdate(true, requiredPermission, versionCode);
                        if (listener != null)
                            listener.onUpdateRequired(entry.getIndex(), entry.getPackageName(), requiredPermission);
                    }
                } else {
                    Log.e("UVSPackageManager", "App is not found???????????????????");
                }
            }
        }
    }

    @Override
    public void onPackageUpdate(int index, String packageName, int versionCode, String requiredPermission) {
        checkVersion(index, packageName, versionCode, requiredPermission);
        finishIfLast(index);
    }

    @Override
    public void onPackageNotFound(int index, String packageName) {
        Log.e("UVSPackageManager", "Package " + packageName + " was not found");
        finishIfLast(index);
    }

    /**
     * Only the callback for index 2 (list size 3 minus 1) ends the check, and it reports true
     * whatever the earlier callbacks found.
     */
    private synchronized void finishIfLast(int index) {
        //on last check
        if (index == packages.size() - 1) {
            cancelTimer();
            if (listener != null)
                listener.onCheckFinished(true);
        }
    }

    /**
     * Returns null instead of throwing when the package is absent; flags 0 asks for no extra data,
     * but versionCode is still filled in.
     */
    public PackageInfo getInstalledPackageInfo(String packageName) {
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return pi;
    }
}
