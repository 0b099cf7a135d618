/*
 * Keeps the launcher's favorite slots, a priority-ordered app list and four per-category app lists
 * in memory, rebuilding them from the installed-app repository, a content provider and category
 * and whitelist data. Package events and reset requests are handed to a background HandlerThread,
 * which reloads all state and then schedules a change notification on the main looper; each
 * listener is then called on its own handler. Favorite edits are written back through the content
 * provider as JSON lists of intent URIs, and each save forces an immediate refresh. startWorker
 * must run first, because the worker drops requests until its looper is ready.
 */
package com.dornero.uvs.carlink;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dornero.uvs.carlink.launcher.AppInfo;
import com.dornero.uvs.carlink.launcher.AppListManager;
import com.dornero.uvs.carlink.launcher.MenuItem;
import com.dornero.uvs.carlink.launcher.RecommendItem;
import com.dornero.uvs.carlink.launcher.RecommendLoader;
import com.dornero.uvs.carlink.launcher.ResourceProvider;
import com.dornero.uvs.carlink.preference.CarlinkPreferences;
import com.dornero.uvs.carlink.ui.PackageMonitor;
import com.dornero.uvs.carlink.util.DebugProperties;
import com.dornero.uvs.core.api.ApiManager;
import com.dornero.uvs.core.api.model.AppCategoryData;
import com.dornero.uvs.core.api.model.WhitelistPackage;
import com.dornero.uvs.core.utils.Latch;

import java.net.URISyntaxException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteInfoManager implements PackageMonitor.PackageListener {
    MainApplication app;
    /**
     * Indexed by slot id as stored in the provider; reload replaces the whole list on the worker
     * thread.
     */
    private List<MenuItem> favorites = null;
    private RecommendLoader favoriteStore = null;
    private List<AppInfo> sortedApps = null;
    /**
     * Assigned both by reload and by categoryCallback, so readers may see either rebuild.
     */
    private List<List<AppInfo>> categorizedApps = null;
    /**
     * Not started by the constructor; startWorker starts it.
     */
    private FavoriteWorker worker = new FavoriteWorker("fim");
    private LinkedList<ListenerEntry> listeners = new LinkedList<ListenerEntry>();
    /**
     * Guards only the listeners list.
     */
    private Object lock = new Object();
    private CarlinkPreferences preferences;

    private AppListManager appRepository;
    private PackageManager packageManager;

    /**
     * Message 1 is the single coalesced change notification; handling it on the main looper means
     * notifyListeners always runs on the main thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    notifyListeners();
                    break;
            }
        }
    };

    /**
     * Receives updated categories from requestCategory; null or empty results are ignored so the
     * current lists stay, otherwise the lists are rebuilt and a delayed refresh is queued.
     */
    ApiManager.CategoryCallback categoryCallback = new ApiManager.CategoryCallback() {
        @Override
        public void onCategoriesReady(ArrayList<AppCategoryData> categories) {
            if (categories == null || categories.isEmpty()) {
                return;
            }
            categorizedApps = buildCategories(categories);
            scheduleRefresh(false);
        }
    };

    /**
     * Starts with empty lists so the getters return empty collections rather than null before the
     * first reload.
     */
    public FavoriteInfoManager(MainApplication context, AppListManager appRepo) {
        app = context;
        Log.i("app-fim", "create FavoriteInfoManager");

        preferences = CarlinkPreferences.getInstance();

        favorites = new ArrayList<MenuItem>();
        categorizedApps = new ArrayList<List<AppInfo>>();
        sortedApps = new ArrayList<AppInfo>();

        appRepository = appRepo;
        favoriteStore = new RecommendLoader(appRepository);
        packageManager = app.getPackageManager();
    }

    /**
     * The lock is held only while posting; each onChanged runs later on that entry's handler.
     */
    private void notifyListeners() {
        synchronized (lock) {
            for (ListenerEntry e : listeners) {
                e.notifyListener();
            }
        }
    }

    /**
     * Earlier entries for the same listener (by identity) are removed first, so a listener is
     * registered once and re-adding replaces its handler; a null handler means a new Handler,
     * which needs a Looper on the calling thread.
     */
    public void addListener(Listener l, Handler h) {
        ListenerEntry e = new ListenerEntry(l, h);
        synchronized (lock) {
            ListIterator<ListenerEntry> lit = listeners.listIterator();
            while (lit.hasNext()) {
                if (lit.next().isListener(l)) {
                    lit.remove();
                }
            }
            listeners.add(e);
        }
    }

    public void removeListener(Listener l) {
        synchronized (lock) {
            ListIterator<ListenerEntry> lit = listeners.listIterator();
            while (lit.hasNext()) {
                if (lit.next().isListener(l)) {
                    lit.remove();
                }
            }
        }
    }

    /**
     * Pending notifications are removed first so bursts collapse into one; forced calls notify at
     * once, others 500 ms later, restarting the delay each time. Example: three non-forced calls
     * 100 ms apart give one notification 500 ms after the last.
     */
    public void scheduleRefresh(boolean is_force) {
        uiHandler.removeMessages(1);
        if (is_force) {
            uiHandler.sendEmptyMessage(1);
        } else {
            uiHandler.sendEmptyMessageDelayed(1, 500);
        }
    }

    public void startWorker() {
        worker.startThread();
    }

    /**
     * Returns true unconditionally after detaching the app from the recommend item.
     */
    private boolean clearSlot(RecommendItem item) {
        item.setAppInfo(null);
        return true;
    }

    /**
     * Acts only when the recommend item has an app and is marked selected; the flag is cleared
     * before assigning so a repeated event does not add the app twice, and the item's type is used
     * as the favorite slot index.
     */
    private void fillSlot(RecommendItem item) {
        AppInfo info = item.getAppInfo();
        if (info == null) {
            return;
        }
        if (!item.isSelected()) {
            return;
        }
        item.setSelected(false);
        setItemAt(item.getType(), info);
    }

    /**
     * Order matters: the repository is reloaded first because loadFavorites, buildSortedApps and
     * buildCategories all read getVisibleApps, and favoriteStore is loaded before buildSortedApps
     * because its packages are placed first.
     */
    private void reload(boolean is_iconload) {
        reloadInstalled();

        favoriteStore.load(app, getCountry());
        favorites = loadFavorites();
        sortedApps = buildSortedApps();
        // Must follow loadFavorites, which leaves the special slots without apps.
        setSpecialItems(favorites);
        isKoreanCarrier();
        // Passing null makes buildCategories fetch local or bundled data and request an update.
        categorizedApps = buildCategories(null);

        scheduleRefresh(is_iconload);
    }

    private void handlePackageEvent(PackageMonitor.PackageEvent event) {
        String pkgname;

        // Reloading first makes findItem and the slot counts below reflect the new install state.
        reload(false);

        String action = event.getAction();
        pkgname = event.getPackageName();

        RecommendItem ri = favoriteStore.findItem(pkgname);

        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {

            // Fills the slot only while its folder holds fewer apps than max_items_in_folder.
            if (ri != null && getFavorite(ri.getType()).getAppCount() < app.getResources().getInteger(R.integer.max_items_in_folder)) {
                fillSlot(ri);
            }

        } else if ("android.intent.action.PACKAGE_REMOVED".equals(action)) {

            // removePackage drops every stored intent that no longer resolves, not just those of
            // this package.
            boolean ret = removePackage(pkgname);

            if (ri != null && ret) {
                if (clearSlot(ri)) {
                    Log.i("app-fim", "ACTION_PACKAGE_REMOVED : " + pkgname);
                } else {
                    Log.i("app-fim", "ACTION_PACKAGE_REMOVED FAILED!! check the packageName :" + ri.getPackageName());
                }
            }

        } else if ("android.intent.action.PACKAGE_CHANGED".equals(action)) {
            Log.i("app-fim", "ACTION_PACKAGE_CHANGED");
        } else if ("android.intent.action.PACKAGE_REPLACED".equals(action)) {
            Log.i("app-fim", "ACTION_PACKAGE_REPLACED");
        }

        scheduleRefresh(false);
    }

    /**
     * Slots 4 and 5 hold the default dialer and SMS app as one-item lists, so items needs at least
     * six entries.
     */
    public void setSpecialItems(List<MenuItem> items) {
        if (items == null) return;
        ArrayList<AppInfo> appinfoList = new ArrayList<AppInfo>();

        appinfoList.add(getDefaultDialer());
        items.get(4).setApps(appinfoList);

        ArrayList<AppInfo> appinfoList1 = new ArrayList<AppInfo>();

        appinfoList1.add(getDefaultSmsApp());
        items.get(5).setApps(appinfoList1);
    }

    /**
     * Partitions visible apps into three buckets and keeps repository order inside each:
     * recommend-store packages, then whitelisted ones, then the rest; a package in both lists goes
     * to the first bucket only. Example: installed [a, b, c], store has c, whitelist has a gives
     * [c, a, b].
     */
    private List<AppInfo> buildSortedApps() {

        List<AppInfo> installed = appRepository.getVisibleApps();
        List<AppInfo> result = new ArrayList<AppInfo>();

        List<AppInfo> xlist = new ArrayList<AppInfo>(150);
        List<AppInfo> flist = new ArrayList<AppInfo>(30);
        List<AppInfo> ilist = new ArrayList<AppInfo>(60);

        List<String> xnames = getWhitelistNames();
        List<String> fnames = favoriteStore.getAllPackages();

        for (AppInfo xa : installed) {
            String pkgname = xa.getPackageName();

            // Matching is exact; whitelist names are lowercased by getWhitelistNames.
            if (fnames.contains(pkgname)) {
                flist.add(xa);
            } else if (xnames.contains(pkgname)) {
                xlist.add(xa);
            } else {
                ilist.add(xa);
            }
        }

        result.addAll(flist);
        result.addAll(xlist);
        result.addAll(ilist);

        return result;
    }

    /**
     * After load, later getVisibleApps calls see the refreshed install list.
     */
    private List<AppInfo> reloadInstalled() {
        appRepository.load();
        return appRepository.getVisibleApps();
    }

    /**
     * Local categories come first and bundled ones are the fallback when local is empty; an update
     * request is then sent whose result arrives via categoryCallback. Any exception is swallowed,
     * leaving null or whatever was read.
     */
    private List<AppCategoryData> fetchCategoryData() {
        List<AppCategoryData> ret = null;
        try {
            ret = ApiManager.getLocalCategory(app, getCountry());
            if (ret == null || ret.size() == 0) {
                ret = ApiManager.getBundledCategories(app, getCountry());
            }
            //check update
            app.getApiManager().requestCategory(getCountry(), categoryCallback);

        } catch (Exception ignored) {
        }
        return ret;
    }

    /**
     * Always returns four lists. Each category entry is mapped to an installed app by package
     * name, sorted by label, and then every visible app not already contained is appended in
     * repository order, so each list holds all visible apps with that category's members first.
     * Example: category 2 holds [maps, nav] and visible apps are [a, maps, b, nav]; list 2 becomes
     * [maps, nav, a, b] and list 0 becomes [a, maps, b, nav].
     */
    private List<List<AppInfo>> buildCategories(List<AppCategoryData> categories) {

        List<List<AppInfo>> ret = new ArrayList<List<AppInfo>>();

        if (categories == null || categories.size() == 0) {
            categories = fetchCategoryData(); //bundle or local
        }

        NameComparator nameComparator = new NameComparator();

        int cnt = 0;

        for (int i = 0; i < 4; i++) {
            ret.add(new ArrayList<AppInfo>());
        }

        if (categories != null) {
            for (AppCategoryData item : categories) {
                AppInfo info = appRepository.getAppInfo(item.getName());

                if (info != null) {
                    cnt++;
                    try {
                        // A category index outside 0 to 3 throws here and is logged, skipping that
                        // entry.
                        ret.get(item.getCategory()).add(info);
                    } catch (Exception e) {
                        Log.d("app-fim", "Incorrect Type in Index");
                    }
                }
            }

            Log.d("app-fim", "installed related category count :" + cnt);

        }

        List<AppInfo> vas = appRepository.getVisibleApps();

        for (List<AppInfo> ai : ret) {
            Collections.sort(ai, nameComparator);

            for (AppInfo ix : vas) {
                if (ai.contains(ix) == false) {
                    ai.add(ix);
                }
            }
        }

        return ret;
    }

    /**
     * Starts from the empty slot grid and places each row by its _id. For ordinary kinds the
     * stored intent URIs are resolved to installed apps; unresolvable ones are dropped and the row
     * is saved again so storage matches. Kinds 4 to 7 keep an empty app list, and kind 7 takes its
     * resources from the vendor manager.
     */
    private List<MenuItem> loadFavorites() {
        List<AppInfo> installedApps = appRepository.getVisibleApps();
        ContentResolver resolver = app.getContentResolver();
        Cursor cursor = resolver.query(FavoriteInfoProvider.CONTENT_URI, null, null, null, null);
        List<MenuItem> favoritesResult = createEmptyFavorites();

        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            int kind = cursor.getInt(cursor.getColumnIndexOrThrow("category"));
            String appIntent = cursor.getString(cursor.getColumnIndexOrThrow("intent"));

            List<AppInfo> apps = new ArrayList<AppInfo>();
            boolean needSave = false;

            // Special kinds are not read from stored intents.
            if (kind != 4 &&
                    kind != 5 &&
                    kind != 6 &&
                    kind != 7) {
                ArrayList<String> intentStrings = parseIntents(appIntent);
                for (String eachIntent : intentStrings) {
                    // when favorite slot has more than 1 app in it (folder type)
                    try {
                        Intent intent = Intent.parseUri(eachIntent, 0);
                        AppInfo found = findAppForIntent(intent, installedApps);
                        if (found == null) {
                            // The app can no longer be resolved
                            needSave = true;
                        } else {
                            apps.add(found);
                        }
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
            }

            ResourceProvider rp = appRepository;

            if (kind == 7) {
                rp = CarlinkManager.getInstance().getVendorManager();
            }
            MenuItem menuItem = new MenuItem(id, kind, apps, rp);
            if (needSave) {
                saveFavorite(menuItem);
            }
            // Rows whose id falls outside the grid are deleted so later loads no longer return
            // them.
            if (id < favoritesResult.size()) {
                favoritesResult.set(id, menuItem);
            } else {
                int deletedNum = resolver.delete(FavoriteInfoProvider.CONTENT_URI, "_id=?", new String[]{Integer.toString(id)});
                Log.e("app-fim", String.format("Too many info from DB. Remove it (id=%d). (%d)", id, deletedNum));
            }
        }
        cursor.close();
        return favoritesResult;
    }

    /**
     * Creates columns times rows slots, each built with its own index; with 4 per page and 2 pages
     * this gives slots 0 to 7.
     */
    private ArrayList<MenuItem> createEmptyFavorites() {
        Resources r = app.getResources();
        ArrayList<MenuItem> data = new ArrayList<MenuItem>();
        int columns = r.getInteger(R.integer.config_count_favorite_items_per_page);
        int rows = r.getInteger(R.integer.config_count_favorite_pages);
        data.clear();
        for (int i = 0; i < columns * rows; ++i) {
            data.add(new MenuItem(i));
        }
        return data;
    }

    private static final String JSON_KEY = "appIntents";

    /**
     * Writes {"appIntents":[...]}. A list longer than max_items_in_folder is cut in place from the
     * end, keeping the first entries; on a JSON error the empty string is returned.
     */
    private String serializeIntents(List<String> intentList) {
        JSONObject jsonOut = new JSONObject();
        String resStr = new String();

        if (intentList.size() > app.getResources().getInteger(R.integer.max_items_in_folder)) {
            Log.e("app-fim", "serializeIntents : Maximum items in folder is " + app.getResources().getInteger(R.integer.max_items_in_folder) + ".");

            for (int i = intentList.size() - 1; i >= app.getResources().getInteger(R.integer.max_items_in_folder); i--) {
                intentList.remove(i);
            }
        }

        try {
            jsonOut.put(JSON_KEY, new JSONArray(intentList));
            resStr = jsonOut.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resStr;
    }

    /**
     * Reverses serializeIntents: malformed JSON or a missing key gives an empty list, and more
     * than max_items_in_folder entries are cut to the first ones. Example: with a maximum of 5 and
     * 7 stored, entries 0 to 4 are kept.
     */
    private ArrayList<String> parseIntents(String intentString) {
        ArrayList<String> out = new ArrayList<String>();
        try {
            JSONObject jsonIn = new JSONObject(intentString);
            JSONArray lst = jsonIn.optJSONArray(JSON_KEY);
            if (lst != null) {
                for (int i = 0; i < lst.length(); i++) {
                    out.add(lst.get(i).toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (out.size() > app.getResources().getInteger(R.integer.max_items_in_folder)) {
            Log.e("app-fim", "parseIntents : Maximum items in folder is " + app.getResources().getInteger(R.integer.max_items_in_folder) + ".");

            for (int i = out.size() - 1; i >= app.getResources().getInteger(R.integer.max_items_in_folder); i--) {
                out.remove(i);
            }
        }

        return out;
    }

    /**
     * True only when the SIM operator code equals this fixed value; null means false.
     */
    private boolean isKoreanCarrier() {
        boolean ret = false;
        String op = null;

        TelephonyManager tpm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        op = tpm.getSimOperator();
        if (op == null) {
            return false;
        } else if (op.equals("45005")) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Priority: non-empty debug property "country", then the preference that forces "ko", then
     * with no SIM the remembered SIM country, else the current SIM country ISO, which is stored
     * for later no-SIM use. Only the last two branches are lowercased; getConfiguredCountry must
     * not return null.
     */
    public String getCountry() {

        TelephonyManager tp = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        String ret;
        String pre;

        pre = getConfiguredCountry();
        if (pre.length() != 0) {
            return pre;
        }

        if (preferences.isLangToKorForRecommend()) {
            return "ko";
        }

        if (tp.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
            ret = getSimCountry();
        } else {
            ret = tp.getSimCountryIso();
            preferences.setSimcardCountryInfo(ret);
        }

        return ret.toLowerCase();
    }

    /**
     * The literal string "null" counts as no stored value and yields an empty string.
     */
    private String getSimCountry() {
        String scc = preferences.getSimcardCountryInfo();
        if (!scc.equals("null")) {
            return scc;
        } else {
            return new String();
        }
    }

    private String getConfiguredCountry() {
        return DebugProperties.getInstance().getProperty("country");
    }

    /**
     * Resolves the intent to an activity through PackageManager; an unresolved intent gives null.
     */
    private AppInfo findAppForIntent(Intent intent, List<AppInfo> installedApps) {
        ActivityInfo ai = intent.resolveActivityInfo(app.getPackageManager(), 0);
        AppInfo result = null;

        if (ai != null) {
            result = findApp(ai.applicationInfo.packageName, ai.name, installedApps);
        }

        return result;
    }

    /**
     * Both names must be non-null, but lookup uses the package only, so any activity of an
     * installed package maps to that package's AppInfo.
     */
    private AppInfo findApp(String packageName, String activityName, List<AppInfo> installedApps) {
        if (packageName == null || activityName == null)
            return null;

        return appRepository.getAppInfo(packageName);
    }

    /**
     * Null when the URI is malformed or no activity resolves, which removePackage treats as
     * uninstalled.
     */
    private String getPackageNameFromIntent(String eachIntent) {
        String pkgName = null;

        try {
            Intent intent = Intent.parseUri(eachIntent, 0);
            ActivityInfo ai = intent.resolveActivityInfo(app.getPackageManager(), 0);

            if (ai != null) {
                pkgName = ai.packageName;
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return pkgName;
    }

    /**
     * Updates the existing row keyed by slot type, so the row must already exist; the URI asks the
     * provider to notify, and an immediate refresh follows.
     */
    public void saveFavorite(MenuItem info) {
        Uri uri = buildFavoriteUri(info.getType(), true /* notify */);
        ContentResolver resolver = app.getContentResolver();
        ContentValues values = new ContentValues();

        values.clear();
        values.put("_id", info.getType());
        values.put("category", info.getKind());
        values.put("intent", serializeIntents(info.getAppUris()));

        resolver.update(uri, values, null, null);
        scheduleRefresh(true);
    }

    /**
     * Index 3 with notify true ends the URI in /3?notify=true.
     */
    public Uri buildFavoriteUri(long index, boolean notify) {
        return Uri.parse("content://com.dornero.uvs.carlink.provider.info/favorites/" + index
                + "?notify=" + notify);
    }

    public List<MenuItem> getFavorites() {
        return favorites;
    }

    public List<RecommendItem> getItemsForPage(int page) {
        return favoriteStore.getGroup(page);
    }

    /**
     * The country here comes from the latest connection preference, not getCountry. Local
     * whitelist first, bundled on empty or failure; names are lowercased.
     */
    private List<String> getWhitelistNames() {
        String country = preferences.getLatestConnectionInfo();

        List<WhitelistPackage> xlist = null;
        List<String> result = new ArrayList<String>();

        try {
            xlist = ApiManager.getLocalWhitelist(app, country);
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        if (xlist == null || xlist.isEmpty()) {
            try {
                xlist = ApiManager.getBundledWhitelist(app, country);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }

        if (xlist != null) {
            for (WhitelistPackage xp : xlist) {
                result.add(xp.getName().toLowerCase());
            }
        }

        return result;
    }

    /**
     * Null for an empty list set or an index at or past its size; category must not be negative.
     */
    public List<AppInfo> getCategoryApps(int category) {
        List<AppInfo> ret = null;

        if (categorizedApps.isEmpty() == false && category < categorizedApps.size()) {
            ret = categorizedApps.get(category);
        }
        return ret;
    }

    public List<AppInfo> getInstalledApps() {
        return appRepository.getVisibleApps();
    }

    public List<AppInfo> getSortedApps() {
        return sortedApps;
    }

    /**
     * Iterates a copy of each slot's URIs so removeAppUri can change the slot during the loop;
     * pkgName is used only in the log. Returns true whenever favorites is non-null.
     */
    public boolean removePackage(String pkgName) {
        if (favorites == null) {
            return false;
        }

        boolean needSet = false;

        for (MenuItem mi : favorites) {
            ArrayList<String> uriList = new ArrayList<String>(mi.getAppUris());
            boolean hasChanged = false;

            // Special kinds are not read from stored intents.
            if (mi.getKind() != 4 &&
                    mi.getKind() != 5 &&
                    mi.getKind() != 6 &&
                    mi.getKind() != 7) {
                for (String eachUri : uriList) {
                    String eachPkg = getPackageNameFromIntent(eachUri);
                    if (eachPkg == null) {
                        mi.removeAppUri(eachUri);
                        hasChanged = true;
                    }
                }
            }

            if (hasChanged == true) {
                saveFavorite(mi);
                needSet = true;
                Log.i("app-fim", pkgName + "is removed. ");
            }
        }

        if (needSet) {
            Log.e("app-fim", "Update Activity or Folder..");
            scheduleRefresh(false);
        }

        return true;
    }

    /**
     * Null when position is at or past the slot count.
     */
    public MenuItem getFavorite(int position) {
        if (favorites.size() > position) {
            return favorites.get(position);
        }
        return null;
    }

    private void assignApp(MenuItem item, AppInfo info) {
        item.addApp(info);
        saveFavorite(item);
    }

    /**
     * position must be a valid slot index.
     */
    public void setItemAt(int position, AppInfo info) {
        assignApp(favorites.get(position), info);
    }

    public void notSupported(int position, String pkgname, String classname) {
        throw new UnsupportedOperationException("don't use this");
    }

    /**
     * Folder slots 0 to 3 have their apps unfixed and cleared; other slots go through setCategory
     * with 0. Every case then empties and saves the slot, so one call saves more than once and
     * each save forces a refresh.
     */
    public void clearItem(int position) {
        if (position < 4) {
            clearFolderItems(position);
        } else {
            setCategory(position, 0);
        }

        favorites.get(position).setApps(new ArrayList<AppInfo>());
        saveFavorite(favorites.get(position));
    }

    /**
     * Passes category to removeApp, saves, and returns the slot's remaining app count.
     */
    public int setCategory(int position, int category) {
        favorites.get(position).removeApp(category);
        saveFavorite(favorites.get(position));
        return favorites.get(position).getAppCount();
    }

    /**
     * Unsets fixed on each app before clearing the list.
     */
    private void clearFolderItems(int position) {
        List<AppInfo> apps = favorites.get(position).getApps();

        for (AppInfo appInfo : apps) {
            appInfo.setFixed(false);
        }

        apps.clear();
        saveFavorite(favorites.get(position));
    }

    public void onResume() {
    }

    private AppInfo getDefaultDialer() {
        return appRepository.getDefaultDialer();
    }

    private AppInfo getDefaultSmsApp() {
        return appRepository.getDefaultSmsApp();
    }

    /**
     * requestReload discards queued package events, since a full reload covers them.
     */
    @Override
    public void onReset() {
        worker.requestReload();
    }

    /**
     * Events are queued and handled one by one on the worker thread in arrival order.
     */
    @Override
    public void onPackageEvent(PackageMonitor.PackageEvent event) {
        worker.postPackageEvent(event);
    }

    /**
     * Clears apps in memory, restores the special slots 4 and 5, then triggers the provider's
     * reset by querying RESET_URI.
     */
    public void resetFavorites() {
        for (MenuItem item : favorites) {
            item.clearApps();
        }
        setSpecialItems(favorites);

        ContentResolver cr = app.getContentResolver();
        cr.query(FavoriteInfoProvider.RESET_URI, null, null, null, null);

        scheduleRefresh(true);
    }

    public interface Listener {
        void onChanged();
    }

    private static class ListenerEntry {
        private Listener listener;
        private Handler handler;

        public ListenerEntry(Listener listener, Handler ext) {
            this.listener = listener;

            if (ext == null) {
                this.handler = new Handler();
            } else {
                this.handler = ext;
            }
        }

        /**
         * Posting means onChanged runs on that handler's thread, after notifyListeners has
         * released the lock.
         */
        public void notifyListener() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onChanged();
                }
            });
        }

        /**
         * Compares by identity, not equals.
         */
        public boolean isListener(Listener another) {
            return listener == another;
        }
    }

    /**
     * Handles what 0 as a full reload, 1 as a package event and 3 as quit, all on one thread, so
     * reloads and event handling never overlap.
     */
    private class FavoriteWorker extends HandlerThread implements Handler.Callback {

        private Handler handler;
        private Latch timer = new Latch();

        private boolean running = false;

        public FavoriteWorker(String name) {
            super(name);
        }

        /**
         * Blocks the caller until onLooperPrepared has created the handler, so handler is set once
         * running is true; later calls return at once.
         */
        public void startThread() {
            if (running) {
                return;
            }
            start();
            timer.await();
            running = true;
        }

        /**
         * Ignored until the worker has started.
         */
        public void requestReload() {
            if (!running) {
                return;
            }
            handler.removeMessages(1);
            handler.sendEmptyMessage(0);
        }

        public void postPackageEvent(PackageMonitor.PackageEvent event) {
            if (!running) {
                return;
            }
            Message msg = handler.obtainMessage(1, event);
            handler.sendMessage(msg);
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            // The Latch is counted down only after the handler exists, releasing startThread.
            handler = new Handler(this);
            timer.countDown();
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    reload(true);
                    break;
                case 1:
                    handlePackageEvent((PackageMonitor.PackageEvent) msg.obj);
                    break;
                case 3:
                    quit();
                    break;
            }
            return false;
        }
    }

    /**
     * Orders labels with the default locale's Collator; both arguments must be AppInfo.
     */
    private class NameComparator implements Comparator<Object> {
        final Collator collator = Collator.getInstance();

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareNames((AppInfo) lhs, (AppInfo) rhs);
        }

        public int compareNames(AppInfo lhs, AppInfo rhs) {
            String appNamelhs = lhs.getLabel();
            String appNamerhs = rhs.getLabel();

            return collator.compare(appNamelhs, appNamerhs);
        }
    }

}
