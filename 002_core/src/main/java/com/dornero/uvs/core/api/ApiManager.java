/*
 * Keeps a cache of device whitelists and per-country app category lists, fetched from remote
 * sources and stored as versioned JSON files in the app's files directory. The single instance
 * routes all work through its Handler. requestConfig loads a config whose version maps say which
 * version each key should have. requestWhitelist and requestCategories then wait for that config,
 * compare each wanted version with the cached files, and either read the files or ask a source for
 * the first missing key. When a source answers, its callback deletes that key's old files, saves
 * the new one, records the version in preferences and reruns the check, so a two-key whitelist
 * fills in one key per round. Static helpers read the same cache by preference versions, read
 * bundled asset copies, and build the file and preference names that all of these paths share.
 */
package com.dornero.uvs.core.api;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.dornero.uvs.carlink.util.FileUtils;
import com.dornero.uvs.carlink.util.PrefUtils;
import com.dornero.uvs.core.api.model.AppCategoryData;
import com.dornero.uvs.core.api.model.WhitelistPackage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiManager {

    /**
     * Receives the merged list for every key of the requested sdc; it is called from
     * checkWhitelist, which runs inside handleMessage.
     */
    public interface WhitelistListener {

        void onWhitelistLoaded(ArrayList<WhitelistPackage> list);

    }

    public interface CategoryListener {

        void onCategories(ArrayList<AppCategoryData> list);

    }

    /**
     * Set by the constructor on the whitelist source; the source passes back the single key it was
     * asked for (named sdc here), the version from the retry message and the downloaded list.
     */
    public interface WhitelistCallback {
        void onWhitelist(String sdc, int version, ArrayList<WhitelistPackage> list);
    }

    public interface CategoryCallback {
        void onCategories(String country, int version, ArrayList<AppCategoryData> list);
    }

    public interface ConfigCallback {
        void onConfig(HashMap<String, Object> data);
    }

    /**
     * Used for files, preferences and assets; it is the context given to the first getInstance
     * call and is kept until reset.
     */
    private Context context;
    /**
     * Asked for one whitelist key and version at a time by MESSAGE_WHITELIST_RETRY.
     */
    private WhitelistService whitelistSource;
    /**
     * Loads the server config; its answer arrives through the ConfigCallback set in the
     * constructor and decides whitelistReady.
     */
    private WhitelistSource configSource;
    /**
     * Asked for one country and version at a time by MESSAGE_CATEGORY_RETRY.
     */
    private CategorySource categorySource;

    /** コンフィグ取得完了フラグ */
    private boolean whitelistReady = false;
    /** ホワイトリストバージョンMap */
    private HashMap<String, Integer> whitelistVersions = new HashMap<>();
    /** カテゴリバージョンMap */
    private HashMap<String, Integer> categoryVersions = new HashMap<>();
    /** サーバコンフィグ　その他のデータ格納用 */
    private HashMap<String, Object> configMap = new HashMap<>();
    /** ホワイトリスト問い合わせSDC */
    private String pendingSdc = "";
    /** ホワイトリストコールバック */
    private WhitelistListener whitelistListener = null;
    /** サーバ問い合わせフラグ */
    private boolean whitelistDelivered = false;
    /** ホワイトリスト待ち回数 */
    private int whitelistRetries = 0;

    /** カテゴリ問い合わせ国コード */
    private String pendingCountry = "";
    /** カテゴリ問い合わせコールバック */
    private CategoryListener categoryListener = null;
    /** サーバ問い合わせフラグ */
    private boolean categoryDelivered = false;
    /** カテゴリ設定待ち回数 */
    private int categoryRetries = 0;

    /** Firebase Topic 購読インスタンス */
    private CountryTopicSubscriber topicSubscriber = null;

    /**
     * Every step of the request flow runs in this handler, so config loads, checks, waits and
     * source queries happen one at a time on the thread that created the instance.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch ( msg.what) {
                // コンフィグ取得命令
                case MESSAGE_REQUEST_CFG:
                    // The load is asynchronous; its result comes back as
                    // MESSAGE_WHITELIST_URL_LOADED.
                    loadConfig();
                    break;
                // コンフィグ取得結果
                case MESSAGE_WHITELIST_URL_LOADED:
                    // arg1 is 1 when the config callback got a non-empty map and 0 otherwise, so a
                    // failed load clears readiness and waiting checks keep polling.
                    if (msg.arg1 > 0) {
                        whitelistReady = true;
                    } else {
                        whitelistReady = false;
                    }
                    break;
                // ホワイトリスト待ち
                case MESSAGE_WHITELIST_WAITING:
                    // Until the config has supplied the version maps the wait is reposted every
                    // 2000 ms while the counter is below 10, ten reposts or about 20 seconds,
                    // after which the request is dropped without any callback.
                    if (whitelistReady == true) {
                        try {
                            // The pendingSdc field, not msg.obj, is what gets checked, so the most
                            // recently accepted sdc is used.
                            checkWhitelist(pendingSdc);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if ( whitelistRetries++ < 10) {
                            handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_WHITELIST_WAITING,
                                    pendingSdc), 2000);
                        }
                    }
                    break;
                // ホワイトリストサーバ問い合わせ
                case MESSAGE_WHITELIST_RETRY:
                    // obj is the single key and arg1 the version that checkVersions wrote into the
                    // file marker; the answer returns through the WhitelistCallback.
                    whitelistSource.queryWhitelist((String)msg.obj, msg.arg1);
                    break;
                // 카테고리 설정 대기
                case MESSAGE_CATEGORY_WAITING:
                    // Category checks wait on the same config flag because categoryVersions is
                    // filled from that same config.
                    if (whitelistReady == true) {
                        try {
                            checkCategory(pendingCountry);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if ( categoryRetries++ < 10) {
                            handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_CATEGORY_WAITING,
                                    pendingCountry), 2000);
                        }
                    }
                    break;
                // 카테고리 서버 쿼리
                case MESSAGE_CATEGORY_RETRY:
                    // Same as the whitelist query: obj is the country, arg1 the version, and the
                    // answer returns through the CategoryCallback.
                    categorySource.getCategory((String)msg.obj, msg.arg1);
                    break;
            }
        }
    };

    public static ApiManager instance = null;

    /**
     * Creates the shared instance on first use; later calls ignore their context argument, and no
     * locking is done around the null check.
     */
    public static ApiManager getInstance(Context context) {
        if (instance == null) {
            instance = new ApiManager(context);
        }

        return instance;
    }

    /**
     * The next getInstance builds a fresh instance with new sources and empty maps; messages
     * already queued on the old handler are not removed here.
     */
    public static void reset() {
        instance = null;
    }

    private ApiManager(Context context) {
        this.context = context;
        configSource = new WhitelistLoader(context);
        // The whole config map is kept, and each version map is replaced only when its key
        // ("whitelist" or "category") is present; otherwise the earlier map stays.
        configSource.setCallback(new ConfigCallback() {
            @Override
            public void onConfig(HashMap<String, Object> data) {
                // A null or empty config keeps all earlier maps but posts arg1 0, which marks the
                // config as not ready.
                if ( data != null && !data.isEmpty()) {
                    // 일단 전부 맵핑해두는거야
                    configMap = data;

                    if ( configMap.containsKey(WHITELIST_VERSION_MAP))
                        whitelistVersions = (HashMap<String, Integer>)configMap.get(WHITELIST_VERSION_MAP);

                    if ( configMap.containsKey(CATEGORY_VERSION_MAP))
                        categoryVersions = (HashMap<String, Integer>)configMap.get(CATEGORY_VERSION_MAP);

                    handler.sendMessage(handler.obtainMessage(MESSAGE_WHITELIST_URL_LOADED, 1, 0));
                } else {
                    handler.sendMessage(handler.obtainMessage(MESSAGE_WHITELIST_URL_LOADED, 0, 0));
                }
            }
        });

        whitelistSource = new WhitelistClient(context);
        whitelistSource.setCallback(new WhitelistCallback() {
            @Override
            public void onWhitelist(String sdc, int version, ArrayList<WhitelistPackage> list) {
                // A null or empty download is ignored: nothing is deleted, nothing is saved and no
                // recheck is posted, so that request ends here.
                if (list != null && !list.isEmpty()) {
                    try {
                        // 이전에 다운로드해둔 파일 모두 삭제
                        deleteApiFiles(ApiManager.this.context, APINAME_WHITELIST, sdc, -1);
                        saveWhitelist(sdc, version, list);
                        // Reposting the wait reruns checkWhitelist for pendingSdc, which now finds
                        // this file and either loads everything or queries the next missing key.
                        handler.sendMessage(handler.obtainMessage(MESSAGE_WHITELIST_WAITING));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        categorySource = new FirebaseCategorySource(context);
        categorySource.setCallback(new CategoryCallback() {
            @Override
            public void onCategories(String country, int version, ArrayList<AppCategoryData> list) {
                if (list != null && !list.isEmpty()) {
                    try {
                        // Clears every stored version of this country's category file before the
                        // new one is saved.
                        deleteApiFiles(ApiManager.this.context, APINAME_CATEGORY, country, -1);
                        saveCategory(country, version, list);
                        // Reruns checkCategory for pendingCountry, which should now find the saved
                        // file and load it.
                        handler.sendMessage(handler.obtainMessage(MESSAGE_CATEGORY_WAITING));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Used only by the topic methods at the end of this class.
        topicSubscriber = new CountryTopicSubscriber(context);
    }


    /**
     * サーバコンフィグ問い合わせ
     */
    public void requestConfig() {
        // Only posts a message; the load itself starts inside the handler.
        handler.sendEmptyMessage(MESSAGE_REQUEST_CFG);
    }

    /**
     * 대기중인 요청을 취소한다.
     */
    public void cancelPending() {
        // Message codes run from 0 to 5 with no gaps, so this loop removes every queued load, wait
        // and query; a source call already in flight can still answer and post a recheck.
        whitelistListener = null;
        for ( int i=0; i<= MESSAGE_CATEGORY_RETRY;i++) {
            handler.removeMessages(i);
        }
    }

    private void loadConfig() {
        configSource.load();
    }

    /**
     * 카테고리 쿼리
     * @param country 국가 코드(문자열: 길이2)
     * @param listener 쿼리 콜백
     */
    public void requestCategories(String country, CategoryListener listener) {
        // Codes that are not two characters are ignored without a log. A call is accepted when no
        // listener is set or a country is already pending, and the code is lowercased so file and
        // preference names match, e.g. "JP" becomes "jp".
        if (country != null && country.length() == 2) {
            if (categoryListener == null || !TextUtils.isEmpty(pendingCountry)) {
                categoryListener = listener;
                pendingCountry = country.toLowerCase();
                handler.sendMessage(handler.obtainMessage(MESSAGE_CATEGORY_WAITING));
            }
        }
    }

    /**
     * 카테고리 체크(로컬 파일이 있으면 로드, 없으면 서버 쿼리)
     * @param country 국가 코드
     */
    private void checkCategory(String country) {
        // The key list holds just the country, so each category check involves a single file.
        if ( country != null && country.length() == 2) {
            ArrayList<String> categoryKeys = new ArrayList<>();
            categoryKeys.add(country);

            // First the config must name a version for the country (CHECK_MAP); then the file for
            // that version must exist (CHECK_FILE).
            int flag = CHECK_MAP;
            // 맵에 해당 국가 카테고리 버전이 존재하는지 체크하는거

            if ( checkVersions(APINAME_CATEGORY, categoryKeys, flag, categoryVersions) == false ) {
                Log.e("Api", String.format("checkCategoryInternal! mCategoryVersionMap: %s", categoryVersions));
            } else {
                // Copies the wanted versions into the map shape CHECK_FILE expects; the same map
                // later updates preferences.
                HashMap<String, Integer> checkVersionMap = new HashMap<>();

                for (String key : categoryKeys) {
                    // 여기서 비교하기 위해서 현재 버전 맵을 만들어
                    checkVersionMap.put(key, categoryVersions.get(key));
                }

                HashMap<String, Object> fileMarker = new HashMap<>();
                flag = CHECK_FILE;

                if (checkVersions(APINAME_CATEGORY, categoryKeys, flag, checkVersionMap, context, fileMarker) == false) {
                    // Records that a server query was made; a later load calls the listener only
                    // once this is true.
                    categoryDelivered = true;
                    // 파일이 없으면 서버 쿼리
                    Message requestMessage = handler.obtainMessage(MESSAGE_CATEGORY_RETRY);
                    // With a single key the marker holds the country and its config version, e.g.
                    // "jp" and 7, which getCategory then fetches.
                    requestMessage.obj = fileMarker.get("name");
                    requestMessage.arg1 = (Integer) fileMarker.get("version");
                    handler.sendMessage(requestMessage);
                } else {
                    // by now, local-file exists. let's load local-file!
                    ArrayList<AppCategoryData> tmplist = new ArrayList<AppCategoryData>();
                    // Every key's file is parsed and appended; one unreadable file ends the load
                    // without calling the listener.
                    for (String key : categoryKeys) {
                        int version = categoryVersions.get(key);
                        String filepath = buildFilePath(context, APINAME_CATEGORY, key, version);

                        String content = null;
                        try {
                            content = FileUtils.readFile(context, filepath);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (content != null) {
                            List<AppCategoryData> list = new GsonBuilder().create().fromJson(
                                    content, new TypeToken<List<AppCategoryData>>() {
                                    }.getType());
                            tmplist.addAll(list);
                        } else {
                            Log.e("Api", String.format("failed to read file : %s", filepath));
                            return;
                        }
                    }
                    // 프리퍼런스 버전 갱신
                    for (String key : categoryKeys) {
                        // Preferences are set to the versions just loaded, so the static
                        // getCategoryFromLocal finds the same files.
                        int dbversion = checkVersionMap.get(key);
                        int saved = PrefUtils.getInt(context, buildPrefKey(APINAME_CATEGORY, key), -1);
                        if ( dbversion != saved) {
                            PrefUtils.putInt(context, buildPrefKey(APINAME_CATEGORY, key), dbversion);
                        }
                    }
                    // A first check that finds the file already cached has not yet set
                    // categoryDelivered, so it calls no listener.
                    if (categoryDelivered) {
                        if (categoryListener != null) {
                            categoryListener.onCategories(tmplist);
                        }
                    }
                }
            }
        } else {
            // Logged only; the request stays pending and nothing else is posted.
            Log.e("Api", String.format("checkCategoryInternal! invalid country code: %s", country));
        }
    }

    /**
     * ホワイトリスト問い合わせ
     * @param sdc sdc 문자열
     * @param listener 결과 리스너
     */
    public void requestWhitelist(String sdc, WhitelistListener listener) {
        // A null sdc is logged and no request is registered.
        if ( sdc == null ) {
            Log.e("Api", String.format("checkWhitelist! empty sdc"));
        } else {
            // A call is accepted only when no listener is waiting or pendingSdc is null; otherwise
            // it is ignored and the earlier listener keeps waiting.
            if ( whitelistListener == null || pendingSdc == null ) {
                whitelistListener = listener;
                // Lowercased so keys built from it match the lowercase names used for files and
                // preferences.
                pendingSdc = sdc.toLowerCase();
                handler.sendMessage(handler.obtainMessage(MESSAGE_WHITELIST_WAITING));
            }
        }
    }

    /**
     * ホワイトリストのバージョンを確認し、ローカルファイルを読むかサーバに問い合わせる
     * @param sdc
     */
    private void checkWhitelist(String sdc) {
        if ( sdc == null ) {
            Log.e("Api", String.format("sdc is null"));
            return;
        }

        // An sdc that DeviceCode rejects yields no keys, and then the check does nothing.
        ArrayList<String> whitelistKeys = getSdcKeys(sdc);
        if (whitelistKeys.isEmpty() == false) {
            int flag = CHECK_MAP;
            // When the config has no version for a key, the check stops with no query and no
            // callback until a later request reruns it.
            if ( checkVersions(APINAME_WHITELIST, whitelistKeys, flag, whitelistVersions) == false ) {
                return;
            }

            HashMap<String, Integer> checkVersionMap = new HashMap<>();
            for (String key : whitelistKeys) {
                checkVersionMap.put(key, whitelistVersions.get(key));
            }

            HashMap<String, Object> fileMarker = new HashMap<>();
            flag = CHECK_FILE;

            // Example: keys common-default and model-A, config versions 3 and 5; if
            // production-whitelist-common-default-3 exists but production-whitelist-model-A-5 does
            // not, the marker holds model-A and 5 and only that key is queried.
            if ( checkVersions(APINAME_WHITELIST, whitelistKeys, flag, checkVersionMap, context, fileMarker) == false) {
                whitelistDelivered = true;
                Message requestMessage = handler.obtainMessage(MESSAGE_WHITELIST_RETRY);
                // The marker holds only the first missing key, because checkVersions stops at the
                // first key without a version.
                requestMessage.obj = fileMarker.get("name");
                requestMessage.arg1 = (Integer)fileMarker.get("version");
                handler.sendMessage(requestMessage);
            } else {
                // by now, local-file exists. let's load local-file!
                ArrayList<WhitelistPackage> tmplist = new ArrayList<WhitelistPackage>();
                // Lists are merged in key order, so the common-default entries come before the
                // model entries.
                for (String key : whitelistKeys) {
                    int version = whitelistVersions.get(key);
                    String filepath = buildFilePath(context, APINAME_WHITELIST, key, version);
                    String content = null;
                    try {
                        content = FileUtils.readFile(context, filepath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (content != null) {
                        List<WhitelistPackage> list = new GsonBuilder().create().fromJson(
                                content, new TypeToken<List<WhitelistPackage>>() {
                                }.getType());
                        tmplist.addAll(list);
                    } else {
                        Log.e("Api", String.format("failed to read file : %s", filepath));
                        return;
                    }
                }
                // プリファレンスのバージョン更新
                for (String key : whitelistKeys) {
                    // Brings each key's preference in line with the version just loaded, which the
                    // static getWhitelistFromLocal relies on.
                    int dbversion = checkVersionMap.get(key);
                    int saved = PrefUtils.getInt(context, buildPrefKey(APINAME_WHITELIST, key), -1);
                    if ( dbversion != saved) {
                        PrefUtils.putInt(context, buildPrefKey(APINAME_WHITELIST, key), dbversion);
                    }
                }

                // As for categories, a listener is called only once a server query has set
                // whitelistDelivered.
                if (whitelistDelivered) {
                    if (whitelistListener != null) {
                        whitelistListener.onWhitelistLoaded(tmplist);
                    }
                }
            }
        }
    }

    /**
     * ホワイトリスト저장
     * @param sdc original sdc
     * @param version 新しいバージョン
     * @param list 저장할 Whitelist
     */
    private void saveWhitelist(String sdc, int version, ArrayList<WhitelistPackage> list) {
        // The file name carries the new version, e.g. production-whitelist-model-A-5, and the
        // preference moves to that version only after writeFile succeeds, because putInt follows
        // it inside the try.
        String filepath = buildFilePath(context, APINAME_WHITELIST, sdc, version);
        String content = new GsonBuilder().create().toJson(list, new TypeToken<List<WhitelistPackage>>(){}.getType());
        try {
            FileUtils.writeFile(context, filepath, content);
            PrefUtils.putInt(context, buildPrefKey(APINAME_WHITELIST, sdc), version);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 카테고리 저장
     * @param country 카테고리 국가 코드
     * @param version 새 버전
     * @param list 저장 카테고리
     */
    private void saveCategory(String country, int version, ArrayList<AppCategoryData> list) {
        // Same layout as saveWhitelist: a versioned file first, then the preference only after a
        // successful write.
        String filepath = buildFilePath(context, APINAME_CATEGORY, country, version);
        String content = new GsonBuilder().create().toJson(list, new TypeToken<List<AppCategoryData>>(){}.getType());
        try {
            FileUtils.writeFile(context, filepath, content);
            PrefUtils.putInt(context, buildPrefKey(APINAME_CATEGORY, country), version);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * プリファレンスでバージョン再確認, 로컬파일 로드
     * @param context Context
     * @param sdc original sdc
     * @return list or NULL
     */
    public static ArrayList<WhitelistPackage> getWhitelistFromLocal(Context context,
                                                                    String sdc) {
        // Needs no config: versions come from preferences, which the save and check paths keep
        // current. Returns null when any key lacks a preference version or its file.
        if (sdc == null) {
            Log.e("Api", String.format("sdc is null"));
            return null;
        }

        // Uses the same keys as checkWhitelist, so it reads the same cached files.
        ArrayList<String> whitelistKeys = getSdcKeys(sdc);
        if (whitelistKeys.isEmpty() == false) {
            if ( checkVersions(APINAME_WHITELIST, whitelistKeys,
                    CHECK_PREFERENCE, context) == false ) {
                return null;
            }

            HashMap<String, Integer> checkVersionMap = new HashMap<>();
            for ( String key : whitelistKeys) {
                // The preference is read again to build the version map that CHECK_FILE expects; a
                // missing value (-1) returns null.
                int version = PrefUtils.getInt(context, buildPrefKey(APINAME_WHITELIST, key),
                        -1);
                if ( version >= 0) {
                    checkVersionMap.put(key, version);
                } else {
                    return null;
                }
            }

            Log.w("Api", String.format("getWhitelistFromLocal! checkVersionMap: %s", checkVersionMap));

            HashMap<String, Object> fileMarker = new HashMap<>();

            // true means a file exists for every key at its preference version.
            if ( checkVersions(APINAME_WHITELIST, whitelistKeys, CHECK_FILE, checkVersionMap, context, fileMarker) == true) {
                ArrayList<WhitelistPackage> tmplist = new ArrayList<WhitelistPackage>();
                for (String key : whitelistKeys) {
                    int version = PrefUtils.getInt(context, buildPrefKey(APINAME_WHITELIST, key), -1);
                    String filepath = buildFilePath(context, APINAME_WHITELIST, key, version);
                    String content = null;
                    try {
                        content = FileUtils.readFile(context, filepath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    List<WhitelistPackage> list = new GsonBuilder().create().fromJson(
                            content, new TypeToken<List<WhitelistPackage>>() {}.getType());
                    tmplist.addAll(list);
                }
                return tmplist;
            }
        }

        return null;
    }


    /**
     * assets의 SafeDriving 파일에서 Whitelist를 로드한다.
     * @param context Context
     * @param sdc original sdc
     * @return ArrayList or NULL
     */
    public static ArrayList<WhitelistPackage> loadWhitelistFiles(Context context,
                                                                 String sdc) {
        // Reads bundled fallbacks from assets, e.g. SafeDriving/common-default.json then
        // SafeDriving/model-A.json. Returns null for a null sdc or an sdc without keys, and
        // otherwise a list that may be empty.
        if ( sdc == null ) {
            Log.e("Api", String.format("sdc is null"));
            return null;
        }

        ArrayList<String> whitelistKeys = getSdcKeys(sdc);
        ArrayList<WhitelistPackage> list = null;

        if (whitelistKeys.isEmpty() == false) {
            list = new ArrayList<WhitelistPackage>();
            for (String key : whitelistKeys) {
                String filepath = String.format("SafeDriving/%s.json", key);
                String content = readAssetFile(context, filepath);
                // A missing or empty asset is skipped, so the other key's list can still load.
                if (TextUtils.isEmpty(content) == false) {
                    List<WhitelistPackage> tmplist = new GsonBuilder().create().fromJson(
                            content, new TypeToken<List<WhitelistPackage>>(){}.getType());
                    list.addAll(tmplist);
                }
            }
        }

        return list;
    }

    /**
     * 프리퍼런스의 카테고리 버전으로 로컬 카테고리 파일을 로드한다.
     * @param context Context
     * @param country 국가 코드
     * @return ArrayList or NULL
     */
    public static ArrayList<AppCategoryData> getCategoryFromLocal(Context context,
                                                                  String country) {
        // 国コードの文字列長が2であること
        if ( country != null && country.length() == 2) {
            // Mirrors getWhitelistFromLocal with the country as the only key; null whenever the
            // preference version or its file is missing.
            ArrayList<String> categoryKeys = new ArrayList<>();
            categoryKeys.add(country);

            if ( checkVersions(APINAME_CATEGORY, categoryKeys, CHECK_PREFERENCE, context) == false ) {
                return null;
            }

            HashMap<String, Integer> checkVersionMap = new HashMap<>();
            for ( String key : categoryKeys) {
                int version = PrefUtils.getInt(context, buildPrefKey(APINAME_CATEGORY, key), -1);

                if ( version >= 0) {
                    checkVersionMap.put(key, version);
                } else {
                    return null;
                }
            }

            Log.w("Api", String.format("getCategoryFromLocal! checkVersionMap: %s", checkVersionMap));

            HashMap fileMarker = new HashMap<>();
            // On true the file for the preference version exists and is parsed below.
            if ( checkVersions(APINAME_CATEGORY, categoryKeys, CHECK_FILE,
                    checkVersionMap, context, fileMarker) == true ) {
                // by now, local-file exists. let's load local-file!
                ArrayList<AppCategoryData> tmplist = new ArrayList<>();

                for ( String key : categoryKeys) {
                    int version = PrefUtils.getInt(context, buildPrefKey(APINAME_CATEGORY, key), -1);
                    String filepath = buildFilePath(context, APINAME_CATEGORY, key, version);
                    String content = null;

                    try {
                        content = FileUtils.readFile(context, filepath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    List<AppCategoryData> list = new GsonBuilder().create().fromJson(
                            content, new TypeToken<List<AppCategoryData>>() {}.getType());
                    tmplist.addAll(list);
                }

                return tmplist;
            }
        }

        return null;
    }

    /**
     * assets에서 카테고리 정보 로드
     * @param context Context
     * @param country 국가
     * @return ArrayList or NULL
     */
    public static ArrayList<AppCategoryData> loadCategoryFromAssets(Context context, String country) {
        // 国コードの文字列長が2であること
        if ( country != null && country.length() == 2) {
            // Returns an empty list when the asset is missing and null only for a code that is not
            // two characters; the code is used as given, not lowercased.
            ArrayList<AppCategoryData> tmplist = new ArrayList<>();
            String filepath = String.format("AppCategory/%s.json", country);
            String content = readAssetFile(context, filepath);
            if (TextUtils.isEmpty(content) == false) {
                // The asset is a JSON object mapping package names to category numbers, not the
                // list form used by the cache, e.g. {"com.example.app": 3} gives one
                // AppCategoryData with that name and 3.
                Map<String,Integer> map = new GsonBuilder().create().fromJson(content,
                        new TypeToken<Map<String,Integer>>(){}.getType());
                String key;
                int value;
                for (Map.Entry<String,Integer> entry : map.entrySet()) {
                    key = entry.getKey();
                    value = entry.getValue();
                    tmplist.add(new AppCategoryData(key, value));
                }
            }
            return tmplist;
        }

        return null;
    }


    /**
     * Prefix of every cache file name and preference key built below.
     */
    private static final String API = "production";
    private static final String APINAME_WHITELIST = "whitelist";
    private static final String APINAME_CATEGORY = "category";
    // コンフィグ内のJSONバージョンMapキー
    private static final String WHITELIST_VERSION_MAP = "whitelist";
    private static final String CATEGORY_VERSION_MAP = "category";
    /**
     * The six message codes are 0 to 5 with no gaps, which the loop in cancelPending depends on.
     */
    private static final int MESSAGE_WHITELIST_WAITING = 2;
    private static final int MESSAGE_WHITELIST_RETRY = 3;
    private static final int MESSAGE_REQUEST_CFG = 0;
    private static final int MESSAGE_WHITELIST_URL_LOADED = 1;
    private static final int MESSAGE_CATEGORY_WAITING = 4;
    private static final int MESSAGE_CATEGORY_RETRY = 5;

    /** check-facility Map */
    private static final int CHECK_MAP = 0;
    /** check-facility プリファレンス */
    private static final int CHECK_PREFERENCE = 1;
    /** check-facility File */
    private static final int CHECK_FILE = 2;



    /**
     * 파일 이름에 쓸 키 네임을 만든다.
     * @param context Context
     * @param apiname API 이름 (whitelist, category)
     * @param key key
     * @param version 버전。0 미만이면 붙이지 않는다
     * @return key name
     */
    public static String buildCacheKey(Context context, String apiname,
                                       String key, int version) {
        // Joins the prefix, api name, key and version with dashes: (whitelist, model-A, 5) gives
        // production-whitelist-model-A-5.
        StringBuilder keyname = new StringBuilder();
        keyname.append(API);
        keyname.append("-").append(apiname);
        keyname.append("-").append(key);

        // A negative version leaves the suffix off, e.g. production-whitelist-model-A, which
        // deleteApiFiles uses as a prefix.
        if (version >= 0) {
            keyname.append("-").append("" + version);
        }

        return keyname.toString();
    }

    /**
     * 저장 파일 경로를 만든다.
     * @param context Context
     * @param apiname API 이름 (whitelist, category)
     * @param key key
     * @param version 버전。0 미만이면 붙이지 않는다
     * @return フルパス
     */
    public static String buildFilePath(Context context, String apiname,
                                       String key, int version) {
        String keyname = buildCacheKey(context, apiname, key, version);
        // Files sit directly in the app's files directory, with no subfolder.
        String filepath = context.getFilesDir().getPath() + "/"
                + keyname;
        return filepath;
    }

    /**
     * 키 네임으로 시작하는 저장 파일을 모두 삭제한다.
     * @param context Context
     * @param apiname API 이름 (whitelist, category)
     * @param key key
     * @param version 버전。0 미만이면 붙이지 않는다
     */
    public static void deleteApiFiles(Context context, String apiname,
                                      String key, int version) {
        // With version -1 the pattern matches every stored version of the key; names returned by
        // findFiles are joined to the files directory before each delete.
        String keyname = buildCacheKey(context, apiname, key, version);
        String regex = keyname + "(.*)";
        ArrayList<String> list = FileUtils.findFiles(context.getFilesDir().getPath(),
                regex, 0);
        Log.w("Api", String.format("deleteApiFiles! files: %s", list));
        if (list != null) {
            for (String file : list) {
                try {
                    new File(context.getFilesDir().getPath() + "/" + file).delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 프리퍼런스 키를 만든다.
     * @param apiname API 이름 (whitelist, category)
     * @param key key
     * @return preference key name
     */
    public static String buildPrefKey(String apiname, String key) {
        // Same as buildCacheKey without a version, so one preference per key holds its current
        // version, e.g. production-category-jp.
        StringBuilder keyname = new StringBuilder();
        keyname.append(API);
        keyname.append("-").append(apiname);
        keyname.append("-").append(key);
        return keyname.toString();
    }

    /**
     * sdc 문자열을 분석해 Whitelist 키 목록을 반환한다.
     * @param sdc original sdc
     * @return Keylist
     */
    public static ArrayList<String> getSdcKeys(String sdc) {
        ArrayList<String> list = new ArrayList<>();

        if ( sdc == null ) {
            Log.e("Api", String.format("sdc is null"));
        } else {
            // A valid code always yields two keys, the shared common-default list first and then
            // the model list; an invalid code yields none.
            DeviceCode code = new DeviceCode(sdc, 1);
            if (code.isValid()) {
                list.add("common-default");
                list.add("model-" + code.getModel());
            }
        }

        return list;
    }

    /**
     * 모든 키의 버전이 존재하는지 체크한다.
     * @param apiname API 이름 (whitelist, category)
     * @param keys key 목록
     * @param checkType CHECK_MAP, CHECK_PREFERENCE, CHECK_FILE
     * @param args CHECK_MAP: 버전 Map / CHECK_PREFERENCE: Context / CHECK_FILE: 버전 Map, Context, Marker Map
     * @return 모든 키의 버전이 존재하면 true
     */
    public static boolean checkVersions(String apiname, ArrayList<String> keys,
                                        int checkType, Object... args) {
        // Returns true only when every key has a version of zero or more from the chosen source;
        // the args layout depends on checkType.
        String checkTypeName = checkTypeName(checkType);
        // A type outside 0 to 2, or an empty key list, logs and returns false.
        if ( checkType >= CHECK_MAP && checkType <= CHECK_FILE ) {
            if (keys.isEmpty() == false) {
                for (String key : keys) {
                    // -1 means no version; each branch sets a value only when its source has one,
                    // and the first key still at -1 ends the check with false.
                    int version = -1;
                    switch (checkType) {
                        case CHECK_MAP:
                            // args[0] is the version map; a null map or a missing key leaves -1.
                            if ( args.length != 0) {
                                if (args[0] != null && ((HashMap<String,Object>)args[0]).containsKey(key)) {
                                    version = (Integer)((HashMap<String,Object>)args[0]).get(key);
                                }
                            }
                            break;
                        // args[0] is a Context; each key's version is read from its preference,
                        // with -1 as the default.
                        case CHECK_PREFERENCE:
                            if ( args.length != 0) {
                                // 옵션 (Context)
                                Context context = (Context) args[0];
                                if (context != null) {
                                    version = PrefUtils.getInt(context,
                                            buildPrefKey(apiname, key), -1);
                                }
                            }
                            break;
                        case CHECK_FILE:
                            // 옵션 (Map, Context, Map)
                            if ( args.length == 3) {
                                // Expects the version map, the Context and the marker map, in that
                                // order; any other argument count leaves -1.
                                HashMap<String,Object> argVersionMap = (HashMap<String,Object>)args[0];
                                Context argContext = (Context) args[1];
                                HashMap<String,Object> argFileMarker = (HashMap<String,Object>)args[2];
                                if (argContext != null && argVersionMap.containsKey(key)) {
                                    int argVersion = (Integer)argVersionMap.get(key);
                                    String filepath = buildFilePath(argContext, apiname, key, argVersion);
                                    // Example: key model-A at version 5 passes only if
                                    // production-whitelist-model-A-5 exists; otherwise the marker
                                    // records model-A and 5 and the check fails.
                                    if (FileUtils.exists(filepath)) {
                                        version = argVersion;
                                    } else {
                                        // 파일이 없으면 Marker에 이름과 버전을 기록
                                        argFileMarker.put("name", key);
                                        argFileMarker.put("version", argVersion);
                                    }
                                }
                            }
                            break;
                    }
                    Log.w("Api", String.format("[%s] version %s: %d",
                            checkTypeName, key, version));
                    // Stops at the first key without a version, so at most one key is written to
                    // the marker.
                    if (version >= 0) {
                        // 다음 키
                    } else {
                        // 버전 없음
                        Log.e("Api", String.format("[%s] version not exist: %s",
                                checkTypeName, key));
                        return false;
                    }
                }
                return true;
            } else {
                Log.e("Api", String.format("invalid key array"));
            }
        } else {
            Log.e("Api", String.format("invalid check type: %d", checkType));
        }

        return false;
    }

    /**
     * Only gives the names used in the log lines of checkVersions.
     */
    public static String checkTypeName(int checkType) {
        String checkTypeName;
        switch (checkType) {
            case CHECK_MAP:
                checkTypeName = "CHECK_MAP";
                break;
            case CHECK_PREFERENCE:
                checkTypeName = "CHECK_PREFERENCE";
                break;
            case CHECK_FILE:
                checkTypeName = "CHECK_FILE";
                break;
            default:
                checkTypeName = "UNKNOWN_CHECK_TYPE(" + checkType + ")";
                break;
        }

        return checkTypeName;
    }

    /**
     * An IOException, such as a missing asset, returns an empty string, which callers test with
     * TextUtils.isEmpty.
     */
    public static String readAssetFile(Context context, String filename) {
        String assetData = "";
        try {
            InputStream is = context.getAssets().open(filename);
            // The buffer is sized by available() and filled by one read, then decoded with the
            // platform default charset.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            assetData = new String(buffer);
        } catch (IOException e) {
        }

        return assetData;
    }

    /**
     * Builds the asset path "<api>/<key>.json", e.g. AppCategory/jp.json.
     */
    public static String readAssetJson(Context context, String api, String key) {
        StringBuilder filename = new StringBuilder();
        filename.append(api).append("/").append(key).append(".json");
        String data = readAssetFile(context, filename.toString());
        if (!TextUtils.isEmpty(data)) {
        }
        return data;
    }

    //--------------------------------------
    // Firebase 토픽 구독
    //--------------------------------------
    public void subscribeCountryTopic() {
        // The topic comes from the SIM country; see CountryTopicSubscriber.
        topicSubscriber.subscribeCountryTopic();
    }
    /**
     * Country topics get the prefix c. and model topics m., e.g. "JP" as a country becomes c.jp
     * after the subscriber lowercases it; an empty topic or any other type subscribes nothing.
     */
    public void subscribeTopic(String topic, int topicType) {
        if (!TextUtils.isEmpty(topic)) {
            if ( topicType == CountryTopicSubscriber.TOPIC_COUNTRY) {
                topicSubscriber.subscribeTopic("c." + topic);
            } else if (topicType == CountryTopicSubscriber.TOPIC_MODEL) {
                topicSubscriber.subscribeTopic("m." + topic);
            }
        }
    }
}
