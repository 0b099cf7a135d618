/*
 * Tracks launched apps per category in memory and persists the newest package of each category
 * through CarlinkPreferences. setLatestApp and switchToActivity both feed recordLatestApp, which
 * keeps a recency list per category (newest last, at most three) and writes the newest package
 * through savePackage. getLatestPackage reads the in-memory list, and getSavedPackage reads the
 * stored value. switchToNextApp alternates between the map and music categories on each call and
 * launches the stored app of the chosen one. clear drops all state and re-creates empty
 * containers.
 */
package com.dornero.uvs.carlink.hotkey;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.carlink.model.AppCategory;
import com.dornero.uvs.carlink.launcher.AppInfo;
import com.dornero.uvs.carlink.preference.CarlinkPreferences;
import com.dornero.uvs.carlink.util.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

public class LatestAppTracker {
    private static final String TAG = LatestAppTracker.class.getSimpleName();
    private Context context;
    private CarlinkPreferences preferences;

    /**
     * One recency-list item; entries are matched by packageName with equals when removing
     * duplicates.
     */
    class LatestAppEntry {
        int category = 0;
        String packageName;

        @Override
        public String toString() {
            return String.format("{%d, %s}", category, packageName);
        }
    }

    /**
     * Which category switchToNextApp launched last: 2 before any switch, 3 after map, 4 after
     * music.
     */
    public class SwitchState {
        int mode = 2;
        SwitchState() {
        }
    }

    /**
     * Launch intent for each package, replaced on every launch.
     */
    private androidx.collection.ArrayMap<String, Intent> latestIntents = null;
    /**
     * Every launched package in launch order, capped at 1000 entries by dropping the oldest.
     */
    private ArrayList<String> latestPackages = null;
    /**
     * Recency lists exist for categories 0 to 3 only; any other key returns null.
     */
    private SparseArray<ArrayList<LatestAppEntry>> latestByCategory = null;
    private SwitchState state = null;

    public LatestAppTracker(Context context) {
        this.context = context;
        preferences = CarlinkPreferences.getInstance();
        initialize();
    }

    /**
     * Also resets the switch mode, so the next switchToNextApp starts with the map category.
     */
    public void initialize() {
        latestIntents = new androidx.collection.ArrayMap<>();
        latestPackages = new ArrayList<>();
        latestByCategory = new SparseArray<>();
        latestByCategory.put(0, new ArrayList<LatestAppEntry>());
        latestByCategory.put(1, new ArrayList<LatestAppEntry>());
        latestByCategory.put(2, new ArrayList<LatestAppEntry>());
        latestByCategory.put(3, new ArrayList<LatestAppEntry>());
        state = new SwitchState();
    }

    /**
     * Ends by calling initialize, so the tracker is usable again with empty lists.
     */
    public void clear() {
        if (latestIntents != null) {
            latestIntents.clear();
            latestIntents = null;
        }

        if (latestPackages != null) {
            latestPackages.clear();
            latestPackages = null;
        }

        if (latestByCategory != null) {
            latestByCategory.clear();
            latestByCategory = null;
        }

        if (state != null) {
            state = null;
        }
        initialize();
    }

    public void setLatestApp(int category, AppInfo appInfo) {
        // A null app or category -1 is rejected before any state changes or any event is sent.
        if (appInfo == null || category == -1) {
            Log.i(TAG, "setLatestApp intent is null");
            return;
        }

        String packageName = appInfo.getPackageName();
        AnalyticsTracker.getInstance().sendEvent("Run", category + "", packageName);

        // Removing and putting again stores the newest launch intent for the package.
        if (latestIntents.containsKey(packageName)) {
            latestIntents.remove(packageName);
        }

        latestIntents.put(packageName, appInfo.getLaunchIntent());
        addPackageToLatestList(packageName);

        // 핫키를 위해서 최대 3개의 리스트를 유지..
        recordLatestApp(category, packageName);
    }

    private void recordLatestApp(int category, String packageName) {
        // key valid check(category, packageName)
        if (category == -1 || packageName == null) {
            return;
        }

        // Categories outside 0 to 3 have no list, so they are logged and skipped without saving
        // anything.
        ArrayList<LatestAppEntry> lst = latestByCategory.get(category);
        if (lst == null) {
            Log.w("Hotkey", String.format("ignore category:%d, packageName:%s", category, packageName));
            return;
        }

        // Removes an earlier entry for the same package so that it appears only once; it is then
        // re-added at the end as the newest. Example: [A,B,C] and a launch of B gives [A,C,B].
        for (int i = lst.size() - 1; i >= 0; i--) {
            LatestAppEntry item = lst.get(i);
            if (packageName.equals(item.packageName)) {
                lst.remove(i);
                break;
            }
        }
        LatestAppEntry entry = new LatestAppEntry();
        entry.category = category;
        entry.packageName = new String(packageName);
        lst.add(entry);

        // persist the latest package of this category
        savePackage(category, packageName);

        // The list is trimmed after the add, so it holds at most three entries; launching a new
        // app D on [A,B,C] gives [B,C,D].
        if (lst.size() > 3) {
            lst.remove(0);
        }

        // debugging display
        ArrayList<String> temp = new ArrayList<>();
        // Logs newest first, each entry labeled with its list position.
        for (int i = lst.size() - 1; i >= 0; --i) {
            LatestAppEntry item = lst.get(i);
            temp.add(String.format("[%d] %s", i, item.toString()));
        }
        String itemList = TextUtils.join(",", temp);
        Log.w("Hotkey", String.format("itemList for category:%d {%s}", category, itemList));

        return;
    }

    /**
     * The newest entry is the last element; the result is null when the category has no list or no
     * entries yet.
     */
    public String getLatestPackage(int category) {
        ArrayList<LatestAppEntry> lst = latestByCategory.get(category);
        if (lst == null || lst.isEmpty()) {
            Log.w("Hotkey", String.format("no lastest app list for category:%d", category));
            return null;
        }
        LatestAppEntry item = lst.get(lst.size() - 1);
        return item.packageName;
    }

    /**
     * 맵과 음악 카테고리를 번갈아 선택하여 저장된 앱으로 전환.
     * return value :
     *   3 (map app started)
     *   4 (music app started)
     *   0 (no map app)
     *   1 (no music app)
     */
    public int switchToNextApp() {
        // The counts stay 0 when no categories are available, so the switch returns 0 or 1 without
        // launching.
        int mapCount = 0;
        int musicCount = 0;
        List<AppCategory> appCategories = CarlinkManager.getInstance().getAppCategories();
        if (appCategories != null) {
            AppCategory mapUnit = appCategories.get(0);
            AppCategory musicUnit = appCategories.get(1);
            mapCount = mapUnit.getAppCount();         // 맵
            musicCount = musicUnit.getAppCount();        // 음악
        }
        // Mode 2 or 4 switches to map, and mode 3 switches to music. The mode flips even when the
        // target category has no apps, so the next call tries the other category. Example: a first
        // call with no map apps returns 0 and sets mode 3.
        if (state.mode == 2 || state.mode == 4) {
            state.mode = 3;
            if (mapCount > 0) {
                switchToPackage(preferences.getLatestAppMap(), 0);
            } else {
                return 0;
            }
            return 3;
        } else {
            state.mode = 4;
            if (musicCount > 0) {
                switchToPackage(preferences.getLatestAppMusic(), 1);
            } else {
                return 1;
            }
            return 4;
        }
    }

    private void switchToPackage(String packageName, int category) {
        Log.i(TAG, "startSwichingApp packageName =" + packageName);

        List<AppCategory> appCategories = CarlinkManager.getInstance().getAppCategories();
        if (appCategories == null) {
            return;
        }

        // An empty package name, or a name that no app's launch activity matches, falls back to
        // app 0 of the category.
        if (packageName.compareTo("") == 0) {
            switchToActivity(category, 0);
            return;
        }

        int totalCount = appCategories.get(category).getAppCount();
        for (int i = 0; i < totalCount; i++) {
            ActivityInfo activityInfo = appCategories.get(category).getApp(i).getLaunchIntent().resolveActivityInfo(context.getPackageManager(), 0);

            if (activityInfo.packageName.compareTo(packageName) == 0) {
                switchToActivity(category, i);
                return;
            }
        }
        switchToActivity(category, 0);
    }

    /**
     * Records the launch before starting it, which also updates the stored package for the
     * category, so the next switch to it picks this same app.
     */
    private void switchToActivity(int category, int appIndex) {
        List<AppCategory> appCategories = CarlinkManager.getInstance().getAppCategories();
        if (appCategories == null) {
            return; // no app categories
        }

        AppInfo appInfo = appCategories.get(category).getApp(appIndex);
        Log.i(TAG, "startActivitySwichingApp activityInfo.packageName =" + appInfo.getPackageName());

        // record latest app
        recordLatestApp(category, appInfo.getPackageName());
        // run
        CarlinkManager.getInstance().launchApp(appInfo, category);
    }

    private void addPackageToLatestList(String packageName) {
        if (latestPackages == null) {
            Log.e(TAG, "addPackageToLatestAppList! LatestPackageNameList is null");
            return;
        }

        // Drops the oldest entry once 1000 are held, so the list never exceeds 1000.
        if (latestPackages.size() >= 1000) {
            latestPackages.remove(0);
        }

        latestPackages.add(packageName);
    }

    /**
     * Reads the stored package for categories 0 to 3; any other category returns the empty string.
     */
    public String getSavedPackage(int category) {
        String packageName = "";
        switch (category) {
            case 0: {
                packageName = preferences.getLatestAppMap();
                break;
            }
            case 1: {
                packageName = preferences.getLatestAppMusic();
                break;
            }
            case 2: {
                packageName = preferences.getLatestAppRadio();
                break;
            }
            case 3: {
                packageName = preferences.getLatestAppVideo();
                break;
            }
        }
        return packageName;
    }

    /**
     * Stores the newest package for categories 0 to 3; any other category is not stored.
     */
    private void savePackage(int category, String packageName) {
        switch (category) {
            case 0: {
                preferences.setLatestAppMap(packageName);
                break;
            }
            case 1: {
                preferences.setLatestAppMusic(packageName);
                break;
            }
            case 2: {
                preferences.setLatestAppRadio(packageName);
                break;
            }
            case 3: {
                preferences.setLatestAppVideo(packageName);
                break;
            }
        }
    }
}
