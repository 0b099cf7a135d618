/*
 * Keeps per-country whitelist and app-category lists in step with a remote version table. Each
 * list is cached as a JSON file in the app's files directory, and the cached version is recorded
 * in preferences. checkVersions posts a message that makes the version provider load the remote
 * table; its callback stores the whitelist and category version maps and posts MSG_VERSIONS_READY,
 * which sets ready. requestWhitelist and requestCategory store a callback and a country and post a
 * check. The check waits for ready and compares remote versions with files on disk; on a missing
 * file it posts a fetch, whose listener deletes old files, writes the new one and posts the check
 * again. The static helpers read cached files or bundled assets with no network step.
 */
package com.dornero.uvs.core.api;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.dornero.uvs.carlink.util.FileUtils;
import com.dornero.uvs.carlink.util.PreferenceHelper;
import com.dornero.uvs.core.api.model.AppCategoryData;
import com.dornero.uvs.core.api.model.WhitelistPackage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiManager {
    public interface VersionsCallback {
        void onVersionsLoaded(HashMap<String, Object> versions);
    }

    public interface WhitelistCallback {
        void onWhitelistReady(ArrayList<WhitelistPackage> whitelist);
    }

    public interface CategoryCallback {
        void onCategoriesReady(ArrayList<AppCategoryData> list);
    }

    /**
     * Receives a fetched list together with the key and version it was requested for, so the
     * manager can name the cache file after that version.
     */
    public interface WhitelistListener {
        void onWhitelistFetched(String country, int version, ArrayList<WhitelistPackage> whitelist);
    }

    public interface CategoryListener {
        void onCategoriesFetched(String country, int version, ArrayList<AppCategoryData> list);
    }

    private static final String TAG = "Api";
    private static final String TYPE_WHITELIST = "whitelist";
    private static final String TYPE_CATEGORY = "category";
    private static ApiManager sInstance;

    private Context context;
    /**
     * Set only by MSG_VERSIONS_READY: true after a non-empty version table arrived, false after an
     * empty or failed load. Check messages are deferred while it is false.
     */
    private boolean ready = false;

    private VersionProvider versionProvider;
    private WhitelistProvider whitelistProvider;
    private CategoryProvider categoryProvider;

    /**
     * Remote versions keyed as the version provider builds them: whitelist keys such as
     * "common-default", category keys as lowercase two-letter codes. Each map is replaced
     * wholesale when versions load.
     */
    private HashMap<String, Integer> whitelistVersions = new HashMap<>();
    private HashMap<String, Integer> categoryVersions = new HashMap<>();
    private HashMap<String, Object> remoteData = new HashMap<>();

    private String whitelistCountry = "";
    private WhitelistCallback whitelistCallback = null;
    /**
     * Set when a check found a missing file and posted a fetch. checkWhitelist reports to the
     * callback only once an earlier check in this instance has set it, so the first report follows
     * a refetch.
     */
    private boolean whitelistFailed = false;
    // count variable to stop infinitely calling request method
    private int whitelistRetries = 0;

    private String categoryCountry = "";
    private CategoryCallback categoryCallback = null;
    private boolean categoryFailed = false;
    private int categoryRetries = 0;

    private CountryTopicSubscriber topicSubscriber = null;


    /**
     * Lazily creates one shared instance holding the first Context passed in. Later calls ignore
     * their argument until clearInstance drops the instance, so the next call builds a new one.
     */
    public static ApiManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ApiManager(context);
        }

        return sInstance;
    }

    public static void clearInstance() {
        sInstance = null;
    }

    private ApiManager(Context context) {
        this.context = context;
        versionProvider = new FirebaseVersionProvider(context);
        versionProvider.setListener(new VersionsCallback() {
            @Override
            public void onVersionsLoaded(HashMap<String, Object> data) {
                // A null table (sent on a cancelled read) or an empty one posts arg1 = 0, marking
                // the manager not ready. It returns before the stored maps are touched, so older
                // version maps stay in place.
                if (data == null || data.isEmpty()) {
                    handler.sendMessage(handler.obtainMessage(MSG_VERSIONS_READY, 0, 0));
                    return;
                }

                remoteData = data;

                // The provider stores each section as a HashMap<String, Integer>, which is what
                // makes these unchecked casts hold. A section missing from the table keeps the
                // previous map.
                if (remoteData.containsKey("whitelist")) {
                    whitelistVersions = (HashMap<String, Integer>) remoteData.get("whitelist");
                }
                if (remoteData.containsKey("category")) {
                    categoryVersions = (HashMap<String, Integer>) remoteData.get("category");
                }

                handler.sendMessage(handler.obtainMessage(MSG_VERSIONS_READY, 1, 0));
            }
        });

        whitelistProvider = new WhitelistFetcher(context);
        whitelistProvider.setListener(new WhitelistListener() {
            @Override
            public void onWhitelistFetched(String key, int version, ArrayList<WhitelistPackage> data) {
                // An empty fetch leaves the cache and preferences untouched and posts no new
                // check, so the pending callback is not called.
                if (data == null || data.isEmpty()) {
                    return;
                }

                // delete old cached files
                try {
                    // Version -1 turns the file name into a bare prefix, so every cached file for
                    // this key is deleted before the new version is written. The check posted
                    // afterwards then finds the file under the version it was fetched for.
                    deleteCachedFiles(context, "whitelist", key, -1);
                    // save to local files
                    cacheWhitelist(key, version, data);

                    // process request
                    handler.sendMessage(handler.obtainMessage(MSG_WHITELIST_CHECK));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        categoryProvider = new FirebaseCategoryProvider(context);
        categoryProvider.setListener(new CategoryListener() {
            @Override
            public void onCategoriesFetched(String key, int version, ArrayList<AppCategoryData> data) {
                if (data == null || data.isEmpty()) {
                    return;
                }

                // delete old cached files
                try {
                    // Same delete, cache and recheck sequence as the whitelist listener, for this
                    // country's category file.
                    deleteCachedFiles(context, "category", key, -1);
                    // save to local files
                    cacheCategory(key, version, data);

                    // process request
                    handler.sendMessage(handler.obtainMessage(MSG_CATEGORY_CHECK));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        topicSubscriber = new CountryTopicSubscriber(context);
    }

    /**
     * All manager steps run as messages on this handler. The check cases read the country from the
     * fields, not from msg.obj; the fetch cases take the key from msg.obj and the version from
     * arg1, as the checks set them.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FETCH_VERSIONS:
                    fetchVersions();
                    break;

                case MSG_VERSIONS_READY:
                    if (msg.arg1 > 0) {
                        ready = true;
                    } else {
                        ready = false;
                    }
                    break;

                case MSG_WHITELIST_CHECK:
                    if (ready) {
                        try {
                            checkWhitelist(whitelistCountry);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The post-increment compares the old count, so values 0 to 9 pass. That
                        // allows at most ten re-posts 2000 ms apart, about 20 seconds, after which
                        // the check is not posted again.
                        if (whitelistRetries++ < 10) {
                            handler.sendMessageDelayed(handler.obtainMessage(MSG_WHITELIST_CHECK,
                                    whitelistCountry), 2000);
                        }
                    }
                    break;

                case MSG_WHITELIST_FETCH:
                    whitelistProvider.fetchWhitelist((String) msg.obj, msg.arg1);
                    break;

                case MSG_CATEGORY_CHECK:
                    if (ready) {
                        try {
                            checkCategory(categoryCountry);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Same bounded wait as the whitelist case, with its own counter.
                        if (categoryRetries++ < 10) {
                            handler.sendMessageDelayed(handler.obtainMessage(MSG_CATEGORY_CHECK,
                                    categoryCountry), 2000);
                        }
                    }
                    break;

                case MSG_CATEGORY_FETCH:
                    categoryProvider.fetchCategories((String) msg.obj, msg.arg1);
                    break;
            }
        }
    };

    public void checkVersions() {
        handler.sendEmptyMessage(MSG_FETCH_VERSIONS);
    }

    /**
     * Drops the whitelist callback, then removes every pending message. The loop relies on the
     * MSG_ codes running 0 to 5 without gaps, so a new message code must stay inside that range.
     */
    public void cancel() {
        whitelistCallback = null;
        for (int i = MSG_FETCH_VERSIONS; i <= MSG_CATEGORY_FETCH; ++i) {
            handler.removeMessages(i);
        }
    }

    private void fetchVersions() {
        versionProvider.fetchVersions();
    }

    /**
     * Accepts only two-character codes and lowercases them to match the lowercase keys
     * parseCategoryVersions stores and the path the category provider reads. The second guard
     * ignores the call when a callback is already set while categoryCountry is empty.
     */
    public void requestCategory(String country, CategoryCallback callback) {
        if ((country == null) || (country.length() != 2)) {
            return;
        }

        if ((categoryCallback != null) && TextUtils.isEmpty(categoryCountry)) {
            return;
        }

        categoryCallback = callback;
        categoryCountry = country.toLowerCase();

        handler.sendMessage(handler.obtainMessage(MSG_CATEGORY_CHECK));
    }

    /**
     * @param key alpha-2 code, such as "KR" of "South Korea"
     */
    private void checkCategory(String key) {
        if ((key == null) || (key.length() != 2)) {
            Log.e(TAG, String.format("checkCategoryInternal! invalid country code: %s", key));
            return;
        }

        // Categories use a single key, the country code itself, so the shared key-list validation
        // checks just one entry.
        ArrayList<String> keys = new ArrayList<>();
        keys.add(key);

        // 1. check fetched data in memory
        if (!validateVersions(TYPE_CATEGORY, keys, CHECK_MAP, categoryVersions)) {
            // No Data!!!
            Log.e(TAG, String.format(
                    "checkCategoryInternal! mCategoryVersionMap: %s", categoryVersions));
            return;
        }

        // map to store versions to be checked
        HashMap<String, Integer> checkVersionMap = new HashMap<>();
        // Copies the remote version for each key; in file mode validateVersions looks up the file
        // named for each version in this map.
        for (String k : keys) {
            checkVersionMap.put(k, categoryVersions.get(k));
        }

        // 2. check data files with fetched versions
        HashMap<String, Object> errorMap = new HashMap<>();
        // On a missing file, errorMap holds the first failing key and its version, which become
        // msg.obj and arg1 of the fetch. For example, key "kr" with version 4 asks the provider
        // for /category/kr and caches the result as production-category-kr-4.
        if (!validateVersions(TYPE_CATEGORY, keys, CHECK_FILE, checkVersionMap, context, errorMap)) {
            categoryFailed = true;

            Message msg = handler.obtainMessage(MSG_CATEGORY_FETCH);
            msg.obj = errorMap.get("name");
            msg.arg1 = (int) errorMap.get("version");
            handler.sendMessage(msg);

            return;
        }

        // 3. add/update data files to preference
        ArrayList<AppCategoryData> packageList = new ArrayList<>();
        for (String k : keys) {
            // Reads each file named for the remote version. A read exception or null content
            // returns early, with no preference update and no report.
            int version = categoryVersions.get(k);

            String filePath = buildFilePath(context, TYPE_CATEGORY, k, version);
            String fileData = null;
            try {
                fileData = FileUtils.readFile(context, filePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (fileData == null) {
                Log.e(TAG, String.format("failed to read file : %s", filePath));
                return;
            }

            Gson gson = new GsonBuilder().create();
            Type type = new TypeToken<List<AppCategoryData>>() {
            }.getType();
            List<AppCategoryData> list = gson.fromJson(fileData, type);

            packageList.addAll(list);
        }

        // update local preference if necessary
        for (String k : keys) {
            // Records the validated version as the cached one, so getLocalCategory can find this
            // file later without the network. Only differing values are written.
            int version = checkVersionMap.get(k);
            int cachedVersion = PreferenceHelper.getInt(context, buildKey(TYPE_CATEGORY, k), -1);
            if (version != cachedVersion) {
                PreferenceHelper.putInt(context, buildKey(TYPE_CATEGORY, k), version);
            }
        }

        // Reports only after an earlier check in this instance set categoryFailed by posting a
        // fetch. Otherwise the files were loaded and preferences updated with no callback.
        if (!categoryFailed) {
            return;
        }

        // report
        if (categoryCallback != null) {
            categoryCallback.onCategoriesReady(packageList);
        }
    }

    /**
     * Lowercases the country before storing it. whitelistCountry starts as "" and is never set to
     * null, so any call made while a callback is set is ignored; cancel clears the callback so a
     * new request can go through.
     */
    public void requestWhitelist(String country, WhitelistCallback callback) {
        if (country == null) {
            Log.e(TAG, String.format("checkWhitelist! empty sdc"));
            return;
        }

        if ((whitelistCallback != null) && (whitelistCountry != null)) {
            return;
        }

        whitelistCallback = callback;
        whitelistCountry = country.toLowerCase();

        handler.sendMessage(handler.obtainMessage(MSG_WHITELIST_CHECK));
    }

    private void checkWhitelist(String country) {
        if (country == null) {
            Log.e(TAG, String.format("sdc is null"));
            return;
        }

        // Whitelist data is split between a common key and a model key. Both files must be
        // present, and their lists are appended into one, common first.
        ArrayList<String> keys = getCountryKeys(country);
        if (keys.isEmpty()) {
            return;
        }

        // 1. check fetched data in memory
        if (!validateVersions(TYPE_WHITELIST, keys, CHECK_MAP, whitelistVersions)) {
            // No Data!!!
            return;
        }

        // map to store versions to be checked
        HashMap<String, Integer> checkVersionMap = new HashMap<>();
        for (String key : keys) {
            checkVersionMap.put(key, whitelistVersions.get(key));
        }

        // 2. check data files with fetched versions
        HashMap<String, Object> errorMap = new HashMap<>();
        // Same missing-file path as for categories. For example, key "common-default" at version 3
        // posts a fetch whose result is cached as production-whitelist-common-default-3.
        if (!validateVersions(TYPE_WHITELIST, keys, CHECK_FILE, checkVersionMap, context, errorMap)) {
            whitelistFailed = true;

            Message msg = handler.obtainMessage(MSG_WHITELIST_FETCH);
            msg.obj = errorMap.get("name");
            msg.arg1 = (int) errorMap.get("version");
            handler.sendMessage(msg);

            return;
        }

        // 3. add/update data files to preference
        ArrayList<WhitelistPackage> packageList = new ArrayList<>();
        for (String key : keys) {
            int version = whitelistVersions.get(key);

            String filePath = buildFilePath(context, TYPE_WHITELIST, key, version);
            String fileData = null;
            try {
                fileData = FileUtils.readFile(context, filePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (fileData == null) {
                Log.e(TAG, String.format("failed to read file : %s", filePath));
                return;
            }

            Gson gson = new GsonBuilder().create();
            Type type = new TypeToken<List<WhitelistPackage>>() {
            }.getType();
            List<WhitelistPackage> list = gson.fromJson(fileData, type);

            packageList.addAll(list);
        }

        // update local preference if necessary
        for (String key : keys) {
            int version = checkVersionMap.get(key);
            int cachedVersion = PreferenceHelper.getInt(context, buildKey(TYPE_WHITELIST, key), -1);
            if (version != cachedVersion) {
                PreferenceHelper.putInt(context, buildKey(TYPE_WHITELIST, key), version);
            }
        }

        // As for categories, the callback runs only once whitelistFailed has been set by an
        // earlier missing-file check.
        if (!whitelistFailed) {
            return;
        }

        // report
        if (whitelistCallback != null) {
            whitelistCallback.onWhitelistReady(packageList);
        }
    }

    /**
     * Writes the list as JSON under a file name carrying the version. The version is recorded in
     * preferences only after the write succeeds, so a failed write never leaves the preference
     * naming a file that was not written.
     */
    private void cacheWhitelist(String key, int version, ArrayList<WhitelistPackage> data) {
        String filePath = buildFilePath(context, TYPE_WHITELIST, key, version);
        Gson gson = new GsonBuilder().create();
        Type type = new TypeToken<List<WhitelistPackage>>() {
        }.getType();
        String json = gson.toJson(data, type);

        // write to file
        try {
            FileUtils.writeFile(context, filePath, json);
            // update local record
            PreferenceHelper.putInt(context,
                    buildKey(TYPE_WHITELIST, key), version);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Category counterpart of cacheWhitelist, with the same file naming and the same
     * write-then-record order.
     */
    private void cacheCategory(String key, int version, ArrayList<AppCategoryData> data) {
        String filePath = buildFilePath(context, TYPE_CATEGORY, key, version);
        Gson gson = new GsonBuilder().create();
        Type type = new TypeToken<List<AppCategoryData>>() {
        }.getType();
        String json = gson.toJson(data, type);

        try {
            FileUtils.writeFile(context, filePath, json);
            // update local record
            PreferenceHelper.putInt(context,
                    buildKey(TYPE_CATEGORY, key), version);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Offline read of the cached whitelist. It needs a preference version for each key and a
     * matching file, and returns null rather than a partial list when either is missing or a read
     * fails.
     */
    public static ArrayList<WhitelistPackage> getLocalWhitelist(Context context, String country) {
        if (country == null) {
            Log.e(TAG, String.format("sdc is null"));
            return null;
        }

        ArrayList<String> keys = getCountryKeys(country);
        if (keys.isEmpty()) {
            return null;
        }

        // 1. check cached versions
        if (!validateVersions(TYPE_WHITELIST, keys, CHECK_PREFERENCE, context)) {
            return null;
        }

        HashMap<String, Integer> checkVersionMap = new HashMap<>();
        for (String key : keys) {
            int version = PreferenceHelper.getInt(context,
                    buildKey(TYPE_WHITELIST, key), -1);
            // A negative value is the -1 default, meaning no version was recorded for this key.
            if (version < 0) {
                return null;
            }
            checkVersionMap.put(key, version);
        }

        // 2. check data files with cached versions
        Log.w(TAG, String.format("getWhitelistFromLocal! checkVersionMap: %s", checkVersionMap));
        // File mode needs exactly three arguments, so a throwaway error map fills the third; its
        // contents are not read here.
        if (!validateVersions(TYPE_WHITELIST, keys, CHECK_FILE, checkVersionMap,
                context, new HashMap<String, Object>())) {
            return null;
        }

        // 3. return data with cached versions
        ArrayList<WhitelistPackage> packageList = new ArrayList<>();
        for (String key : keys) {
            int version = PreferenceHelper.getInt(context,
                    buildKey(TYPE_WHITELIST, key), -1);

            String filePath = buildFilePath(context, TYPE_WHITELIST, key, version);
            String fileData = null;
            try {
                fileData = FileUtils.readFile(context, filePath);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            Gson gson = new GsonBuilder().create();
            Type type = new TypeToken<List<WhitelistPackage>>() {
            }.getType();
            List<WhitelistPackage> list = gson.fromJson(fileData, type);
            packageList.addAll(list);
        }

        return packageList;
    }

    /**
     * Reads the packaged asset SafeDriving/<key>.json for each key, e.g.
     * SafeDriving/common-default.json. A missing or empty asset is skipped, so the result may be
     * empty; it is null only for a null country or an empty key list.
     */
    public static ArrayList<WhitelistPackage> getBundledWhitelist(Context context, String country) {
        if (country == null) {
            Log.e(TAG, String.format("sdc is null"));
            return null;
        }

        ArrayList<String> keys = getCountryKeys(country);
        if (keys.isEmpty()) {
            return null;
        }

        // prepare whitelist array
        ArrayList<WhitelistPackage> packageList = new ArrayList<>();
        for (String key : keys) {
            // filename
            String filePath = String.format("SafeDriving/%s.json", key);
            String fileData = readAssetFile(context, filePath);
            if (TextUtils.isEmpty(fileData)) {
                continue;
            }

            // read and parse
            Gson gson = new GsonBuilder().create();
            Type type = new TypeToken<List<WhitelistPackage>>() {
            }.getType();
            List<WhitelistPackage> list = gson.fromJson(fileData, type);

            // add to list
            packageList.addAll(list);
        }

        return packageList;
    }

    /**
     * Same three offline steps as getLocalWhitelist, with the country as the only key. The country
     * is used as given, not lowercased, when building the preference key and file name.
     */
    public static ArrayList<AppCategoryData> getLocalCategory(Context context, String country) {
        if ((country == null) || (country.length() != 2)) {
            return null;
        }

        ArrayList<String> keys = new ArrayList<>();
        keys.add(country);

        // 1. check cached versions
        if (!validateVersions(TYPE_CATEGORY, keys, CHECK_PREFERENCE, context)) {
            return null;
        }

        HashMap<String, Integer> checkVersionMap = new HashMap<>();
        for (String key : keys) {
            int version = PreferenceHelper.getInt(context,
                    buildKey(TYPE_CATEGORY, key), -1);
            if (version < 0) {
                return null;
            }
            checkVersionMap.put(key, version);
        }

        // 2. check data files with cached versions
        Log.w(TAG, String.format("getCategoryFromLocal! checkVersionMap: %s", checkVersionMap));
        if (!validateVersions(TYPE_CATEGORY, keys, CHECK_FILE, checkVersionMap,
                context, new HashMap<String, Object>())) {
            return null;
        }

        // 3. return data with cached versions
        ArrayList<AppCategoryData> packageList = new ArrayList<>();
        for (String key : keys) {
            int version = PreferenceHelper.getInt(context,
                    buildKey(TYPE_CATEGORY, key), -1);

            String filePath = buildFilePath(context, TYPE_CATEGORY, key, version);
            String fileData = null;
            try {
                fileData = FileUtils.readFile(context, filePath);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            Gson gson = new GsonBuilder().create();
            Type type = new TypeToken<List<AppCategoryData>>() {
            }.getType();
            List<AppCategoryData> list = gson.fromJson(fileData, type);
            packageList.addAll(list);
        }

        return packageList;
    }

    /**
     * Bundled category assets are a JSON object from package name to level, unlike the cached list
     * files. For example, {"com.example.app": 2} becomes one AppCategoryData with level 2; a
     * missing asset yields an empty list.
     */
    public static ArrayList<AppCategoryData> getBundledCategories(Context context, String country) {
        if ((country == null) || (country.length() != 2)) {
            return null;
        }

        // prepare packages array
        ArrayList<AppCategoryData> packageList = new ArrayList<>();

        // filename
        String filePath = String.format("AppCategory/%s.json", country);
        String fileData = readAssetFile(context, filePath);
        if (TextUtils.isEmpty(fileData)) {
            return packageList;
        }

        // read and parse
        Gson gson = new GsonBuilder().create();
        Type type = new TypeToken<Map<String, Integer>>() {
        }.getType();
        Map<String, Integer> map = gson.fromJson(fileData, type);

        // add to list
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            String name = entry.getKey();
            int level = entry.getValue();
            AppCategoryData category = new AppCategoryData(name, level);
            packageList.add(category);
        }

        return packageList;
    }

    /**
     * Builds production-<type>-<key>[-<version>]; for example "whitelist", "common-default", 3
     * gives production-whitelist-common-default-3. A negative version omits the suffix, which
     * deleteCachedFiles uses as a prefix covering every version. The context parameter is not
     * read.
     */
    public static String buildFileName(Context context, String type, String key, int version) {
        String buildType = "production";

        StringBuilder sb = new StringBuilder();
        sb
                .append(buildType)
                .append("-").append(type)
                .append("-").append(key)
        ;

        if (version >= 0) {
            sb.append("-").append("" + version);
        }

        return sb.toString();
    }

    public static String buildFilePath(Context context, String type, String key, int version) {
        return context.getFilesDir().getPath() + "/" + buildFileName(context, type, key, version);
    }

    /**
     * Appends (.*) to the unversioned name and passes it to FileUtils.listFiles as the pattern for
     * the files directory. Each listed name is deleted; a null listing deletes nothing.
     */
    public static void deleteCachedFiles(Context context, String type, String key, int version) {
        String fileName = buildFileName(context, type, key, version);
        String pattern = fileName + "(.*)";

        ArrayList<String> results = FileUtils.listFiles(
                context.getFilesDir().getPath(), pattern, 0);
        Log.w(TAG, String.format("deleteApiFiles! files: %s", results));
        if (results != null) {
            for (String name : results) {
                // delete files
                try {
                    File file = new File(context.getFilesDir().getPath() + "/" + name);
                    file.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Preference key for a cached version, e.g. production-category-kr. It equals the file name
     * without the version suffix.
     */
    public static String buildKey(String type, String key) {
        String buildType = "production";
        return String.format("%s-%s-%s", buildType, type, key);
    }

    /**
     * Returns "common-default" and "model-" plus the model SdcInfo reports. The list is empty when
     * the country is null or SdcInfo reports it invalid, and callers then stop or return null.
     */
    public static ArrayList<String> getCountryKeys(String country) {
        ArrayList<String> keys = new ArrayList<>();

        if (country == null) {
            Log.e(TAG, String.format("sdc is null"));
            return keys;
        }

        // common & model SDC data
        SdcInfo sdcInfo = new SdcInfo(country, 1);
        if (!sdcInfo.isValid()) {
            return keys;
        }

        keys.add("common-default");
        keys.add("model-" + sdcInfo.getModel());

        return keys;
    }

    /**
     * Modes for validateVersions; each mode expects different varargs.
     */
    private static final int CHECK_MAP = 0;
    private static final int CHECK_PREFERENCE = 1;
    private static final int CHECK_FILE = 2;

    /**
     * Resolves a version for each key by mode and returns false at the first key whose version is
     * negative, so errorMap records only that key. CHECK_MAP takes the version map,
     * CHECK_PREFERENCE a Context, and CHECK_FILE exactly the version map, a Context and the error
     * map. A wrong argument count leaves the version at -1 and fails.
     */
    public static boolean validateVersions(String type, ArrayList<String> keys, int checkType, Object ... args) {
        final String checkName = checkTypeName(checkType);

        if ((checkType < 0) || (checkType > 2)) {
            Log.e(TAG, String.format("invalid check type: %d", checkType));
            return false;
        }

        if (keys.isEmpty()) {
            Log.e(TAG, String.format("invalid key array"));
            return false;
        }

        boolean result = true;

        for (String key : keys) {
            int version = -1;

            switch (checkType) {
                case CHECK_MAP:
                    // check hash map
                    if (args.length == 0) {
                        break;
                    }
                    HashMap<String, Integer> map = (HashMap<String, Integer>) args[0];
                    if ((map == null) || !map.containsKey(key)) {
                        break;
                    }
                    version = map.get(key);
                    break;

                case CHECK_PREFERENCE:
                    // check preference
                    if (args.length == 0) {
                        break;
                    }
                    Context preferenceContext = (Context) args[0];
                    if (preferenceContext != null) {
                        version = PreferenceHelper.getInt(preferenceContext, buildKey(type, key), -1);
                    }
                    break;

                case CHECK_FILE:
                    // check file
                    if ((args.length != 3)) {
                        break;
                    }

                    HashMap<String, Integer> checkVersionMap = (HashMap<String, Integer>) args[0];
                    Context fileContext = (Context) args[1];
                    HashMap<String, Object> errorMap = (HashMap<String, Object>) args[2];
                    // A key absent from the version map also fails, because version stays -1.
                    // Version 0 passes, since only negatives fail.
                    if ((fileContext != null) && checkVersionMap.containsKey(key)) {
                        version = checkVersionMap.get(key);
                        String filePath = buildFilePath(fileContext, type, key, version);
                        // For a missing file, the wanted version goes into errorMap before version
                        // is forced to -1, giving the caller what to fetch.
                        if (!FileUtils.exists(filePath)) {
                            errorMap.put("name", key);
                            errorMap.put("version", version);
                            version = -1;
                        }
                    }
                    break;

                default:
                    break;
            }

            Log.w(TAG, String.format("[%s] version %s: %d", checkName, key, version));
            if (version < 0) {
                Log.e(TAG, String.format("[%s] version not exist: %s", checkName, key));
                result = false;
                break;
            }
        }

        return result;
    }

    public static String checkTypeName(int type) {
        switch (type) {
            case CHECK_MAP:
                return "CHECK_MAP";
            case CHECK_PREFERENCE:
                return "CHECK_PREFERENCE";
            case CHECK_FILE:
                return "CHECK_FILE";
            default:
                return "UNKNOWN_CHECK_TYPE(" + type + ")";
        }
    }

    /**
     * Codes 0 to 5 with no gaps; cancel removes pending messages by iterating this range.
     */
    private static final int MSG_FETCH_VERSIONS = 0;
    private static final int MSG_VERSIONS_READY = 1;
    private static final int MSG_WHITELIST_CHECK = 2;
    private static final int MSG_WHITELIST_FETCH = 3;
    private static final int MSG_CATEGORY_CHECK = 4;
    private static final int MSG_CATEGORY_FETCH = 5;

    /**
     * Sizes the buffer from available(), fills it with one read and decodes it with the platform
     * default charset. Any IOException, such as a missing asset, yields the empty string.
     */
    public static String readAssetFile(Context context, String filename) {
        String json = "";
        try {
            InputStream is = context.getAssets().open(filename);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer);
        } catch (IOException ex) {
            return json;
        }
        return json;
    }

    /**
     * Reads <dir>/<country>.json from assets and returns the text as read, or the empty string
     * when the asset cannot be opened.
     */
    public static String readAssetJson(Context context, String dir, String country) {
        String filePath = dir + "/" + country + ".json";
        String fileData = readAssetFile(context, filePath);
        if (!TextUtils.isEmpty(fileData)) {
        }

        return fileData;
    }

    public void subscribeCountryTopic() {
        topicSubscriber.subscribeCountryTopic();
    }

    /**
     * Flag 1 subscribes to "c.<key>" and flag 2 to "m.<key>"; other flags and empty keys do
     * nothing. The subscriber lowercases the topic.
     */
    public void subscribeTopic(String key, int flag) {
        if (TextUtils.isEmpty(key)) {
            return;
        }

        if (flag == 1) {
            topicSubscriber.subscribeTopic("c." + key);
        } else if (flag == 2) {
            topicSubscriber.subscribeTopic("m." + key);
        }
    }
}
