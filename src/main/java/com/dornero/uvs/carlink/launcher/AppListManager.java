/*
 * Queries the launcher activities on the device, splits them into blocked and visible AppInfo
 * lists, and indexes them by package. load must run before the lookup methods return anything. It
 * first gathers the blocked packages, then builds the lists. It also serves as the
 * ResourceProvider that AppInfo and menu items use to load labels, icons, strings and drawables.
 * Separate helpers resolve the default dialer and SMS app into AppInfo objects that are not part
 * of the lists.
 */
package com.dornero.uvs.carlink.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Telephony;
import android.telecom.TelecomManager;

import androidx.core.content.ContextCompat;

import com.dornero.uvs.carlink.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppListManager implements ResourceProvider {
    private Context context;
    private PackageManager packageManager;

    /**
     * Visible apps are sorted by label. Blocked apps go to blockedApps, and both groups are also
     * stored in appMap.
     */
    private List<AppInfo> visibleApps = new ArrayList<AppInfo>();
    private List<AppInfo> allApps = new ArrayList<AppInfo>();
    private Map<String, AppInfo> appMap = new HashMap<String, AppInfo>();

    private List<AppInfo> blockedApps = new ArrayList<AppInfo>();
    private List<String> blockedPackages = new ArrayList<String>();

    public AppListManager(Context context) {
        this.context = context;
        this.packageManager = this.context.getPackageManager();
    }

    /**
     * The blocked set is the home-screen apps plus the packages in the blockedApp string array. It
     * has to be stored before buildAppLists, because isBlockedPackage reads the field.
     */
    public void load() {
        List<String> homePackages = LauncherUtils.getHomeAppPackages(context.getPackageManager());
        List<String> listBlocks = getBlockedPackages();
        homePackages.addAll(listBlocks);
        setBlockedPackages(homePackages);

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(mainIntent, 0);

        this.buildAppLists(apps);
    }

    /**
     * Builds into local collections and assigns the fields only at the end, so the fields change
     * only after the new lists are complete.
     */
    private void buildAppLists(List<ResolveInfo> apps) {
        List<AppInfo> tVisibleApps = new ArrayList<AppInfo>(apps.size() + 20);

        Map<String, AppInfo> tAppMap = new HashMap<String, AppInfo>();
        List<AppInfo> tBlockedApps = new ArrayList<AppInfo>();

        for (ResolveInfo ri : apps) {
            // Every app starts out hidden, so isAppHidden is true for each package until something
            // calls setHidden(false).
            AppInfo appInfo = new AppInfo(ri, this, true);
            if (isBlockedPackage(appInfo)) {
                appInfo.setBlocked(true);
                tBlockedApps.add(appInfo);//검색제외 앱
            } else {
                tVisibleApps.add(appInfo);
            }
            // The map is keyed by package. When one package has several launcher activities, the
            // last one queried wins in the map, while visibleApps keeps all of them.
            tAppMap.put(appInfo.getPackageName(), appInfo);
        }
        Collections.sort(tVisibleApps, new LabelComparator());
        blockedApps = tBlockedApps;
        visibleApps = tVisibleApps;
        appMap = tAppMap;
    }

    private List<String> getBlockedPackages() {
        List<String> blockedPackages = new ArrayList<String>();
        String[] aryBlockApp = context.getResources().getStringArray(R.array.blockedApp);
        for (String app : aryBlockApp) {
            blockedPackages.add(app);
        }
        return blockedPackages;
    }


    public List<AppInfo> getVisibleApps() {
        return this.visibleApps;
    }

    /**
     * This is a linear, exact, case-sensitive match against every blocked package name.
     */
    private boolean isBlockedPackage(AppInfo appInfo) {
        for (String pkgName : this.blockedPackages) {
            if (appInfo.getPackageName().equals(pkgName)) {
                return true;
            }
        }
        return false;
    }

    public void setBlockedPackages(List<String> blockedPackages) {
        this.blockedPackages = blockedPackages;
    }


    /**
     * Returns false for a package that is not in the map, including before load has run.
     */
    public boolean isAppHidden(String app) {
        AppInfo appInfo = this.getAppInfo(app);
        if (appInfo != null) {
            return appInfo.isHidden();
        }
        return false;
    }

    public AppInfo getAppInfo(String packageName) {
        return this.appMap.get(packageName);
    }


    @Override
    public String getLabel(ResolveInfo resInfo) {
        return resInfo.loadLabel(this.packageManager).toString();
    }

    @Override
    public Drawable getIcon(ResolveInfo resInfo) {
        return resInfo.loadIcon(this.packageManager);
    }

    @Override
    public String getString(int resId) {
        return this.context.getString(resId);
    }

    @Override
    public Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(this.context, resId);
    }

    /**
     * Uses the default-locale Collator, so the order follows that locale's alphabet rules rather
     * than raw character codes.
     */
    private class LabelComparator implements Comparator {
        Collator collator = Collator.getInstance();

        public int compare(Object o1, Object o2) {
            return compareApps((AppInfo) o1, (AppInfo) o2);
        }

        public int compareApps(AppInfo a1, AppInfo a2) {
            String n1 = a1.getLabel();
            String n2 = a2.getLabel();

            return collator.compare(n1, n2);

        }
    }

    /**
     * Resolves the app that handles ACTION_DIAL. From Marshmallow the intent is first pinned to
     * the system's default dialer package. If that package has no matching activity, it falls back
     * to an unpinned intent. Returns null when nothing resolves.
     */
    public AppInfo getDefaultDialer() {
        Intent intent = new Intent(Intent.ACTION_DIAL, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            String pkgName = tm.getDefaultDialerPackage();
            intent.setPackage(pkgName);
            if (intent.resolveActivityInfo(packageManager, 0) == null) {
                intent = new Intent(Intent.ACTION_DIAL, null);
            }
        }
        AppInfo appInfo = null;
        ResolveInfo resInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resInfo != null) {
            appInfo = new AppInfo(resInfo, this, true);
            // The dial intent becomes the launch intent, so launching this entry opens the dialer
            // screen instead of the app's launcher activity.
            appInfo.setCustomIntent(intent);
        }
        return appInfo;
    }


    /**
     * Returns null when there is no SMS intent or when nothing resolves it. The AppInfo has no
     * custom intent, so launching it uses the resolved activity's component.
     */
    public AppInfo getDefaultSmsApp() {
        Intent intent = this.createSmsIntent();
        if (intent == null) {
            return null;
        }
        ResolveInfo resInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resInfo != null) {
            return new AppInfo(resInfo, this, true);
        }
        return null;
    }


    private Intent createSmsIntent() {
        Intent i;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String defaultSmsPkg = Telephony.Sms.getDefaultSmsPackage(context);
            // Null when no default SMS package is set or when that package has no launcher intent.
            // Before KitKat, the intent instead targets the mms-sms content type.
            i = defaultSmsPkg == null ? null : context.getPackageManager().getLaunchIntentForPackage(defaultSmsPkg);
        } else {
            i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.setType("vnd.android-dir/mms-sms");
        }
        return i;
    }
}
