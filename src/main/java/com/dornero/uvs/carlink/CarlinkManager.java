/*
 * Keeps one process-wide object that links the engine's lifecycle to the launcher. Engine start
 * and stop callbacks switch car mode on and off, hook up the package monitor and start the
 * favourite-app worker. Sink callbacks record the connected display's details and push a state
 * into the vendor resolver. init must be called once with the application before anything else,
 * because every collaborator is built there and most methods use them without null checks. App
 * launches, store requests and uninstall requests call startActivity on the application with
 * FLAG_ACTIVITY_NEW_TASK, since no activity context is held.
 */
package com.dornero.uvs.carlink;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dornero.uvs.carlink.launcher.AppInfo;
import com.dornero.uvs.carlink.launcher.AppListManager;
import com.dornero.uvs.carlink.launcher.MenuItem;
import com.dornero.uvs.carlink.launcher.RecommendItem;
import com.dornero.uvs.carlink.model.AppCategory;
import com.dornero.uvs.carlink.carmode.CarModeControl;
import com.dornero.uvs.carlink.hotkey.HotkeyService;
import com.dornero.uvs.carlink.hotkey.LatestAppTracker;
import com.dornero.uvs.carlink.preference.CarlinkPreferences;
import com.dornero.uvs.carlink.ui.PackageMonitor;
import com.dornero.uvs.carlink.util.ToastHelper;
import com.dornero.uvs.core.CallEventListener;
import com.dornero.uvs.core.EngineEventListener;
import com.dornero.uvs.core.accessibility.AccessibilityHelper;
import com.dornero.uvs.core.api.SdcInfo;
import com.dornero.uvs.core.connection.DisplayTarget;
import com.dornero.uvs.core.sink.SinkInfo;
import com.dornero.uvs.core.log.CrashLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CarlinkManager implements CarModeControl.CarModeListener, EngineEventListener {
    /**
     * Set by markPendingRestart and read-and-cleared by consumePendingRestart; being static, it
     * can be read without going through the instance.
     */
    public static boolean pendingRestart = false;
    /**
     * Static mirror of carModeStarted, written only through setCarModeRunning: true at the end of
     * startCarMode and false in stopCarMode.
     */
    public static boolean carModeRunning = false;


    private ToastHelper toaster;
    private MainApplication app;
    private PackageManager packageManager;
    private VendorResolver vendorManager = null;
    private FavoriteInfoManager appLoader = null;
    private PackageMonitor packageMonitor;
    private LatestAppTracker hotkeyManager = null;
    private SinkInfo sinkInfo = null;
    /**
     * True from connectSink until disconnectSink; startHotkeyService refuses to start the service
     * while it is false, and onSinkStateChanged disconnects only while it is false.
     */
    private boolean hotkeyServiceRunning = false;
    /**
     * Set when a connected sink reports orientation-warning support and cleared on every
     * disconnect; onOrientationLockInfoChanged shows nothing while it is false.
     */
    boolean orientationWarningSupported = false;
    private boolean pendingStartup = false;
    private boolean pendingShutdown = false;
    private Object lock = new Object();
    private AppListManager appRepository;
    private boolean orientationLocked = false;
    private boolean autoRotate = false;
    private CarlinkPreferences preferences;
    private Handler handler;
    /**
     * Makes startCarMode and stopCarMode idempotent, so repeated engine callbacks do not register
     * listeners or receivers twice.
     */
    private boolean carModeStarted = false;
    public static boolean hideLauncher = false;
    private boolean hotkeyEnabled = true;
    /**
     * Only key presence is read; the stored value is always false. Entries are never removed, so
     * an origin is warned at most once for the life of the process.
     */
    private HashMap<String, Boolean> orientationLockMap = new HashMap<>();
    private String homePackage;
    private AppHistoryStore recentApps;

    /**
     * Initialization-on-demand holder: the instance is created when getInstance first touches this
     * class, and JVM class initialization guarantees it is created exactly once, even across
     * threads.
     */
    private static class SingletonHolder {
        private final static CarlinkManager instance = new CarlinkManager();
    }

    private CarlinkManager() {
    }

    public static CarlinkManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Throws on a second call, so the collaborators are built exactly once. Until this runs, the
     * fields are null and almost every public method would fail.
     */
    public void init(MainApplication app) {
        if (this.app != null) {
            throw new IllegalStateException("????");
        }
        this.app = app;
        initComponents();
    }

    /**
     * appRepository is built before appLoader because FavoriteInfoManager takes it as an argument.
     */
    private void initComponents() {
        packageManager = app.getPackageManager();
        appRepository = new AppListManager(app);
        vendorManager = new VendorResolver(app);
        appLoader = new FavoriteInfoManager(app, appRepository);
        packageMonitor = new PackageMonitor(app);
        toaster = ToastHelper.create(app.getApplicationContext());
        hotkeyManager = new LatestAppTracker(app.getApplicationContext());
        // The no-argument Handler binds to the calling thread's Looper, so init must run on a
        // thread that has one; runnables posted in onOrientationLockInfoChanged run on that
        // thread.
        handler = new Handler();
        preferences = CarlinkPreferences.getInstance();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Resolves the package of the default home activity for getHomePackage;
        // onConfigurationChanged repeats the lookup.
        homePackage = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
        recentApps = new AppHistoryStore(app);

    }

    /**
     * A null sink is passed through to the resolver, which substitutes an empty SinkInfo.
     */
    private void updateSinkInfo(SinkInfo sinkInfo) {
        this.sinkInfo = sinkInfo;
        vendorManager.setSinkInfo(sinkInfo);
    }

    public VendorResolver getVendorManager() {
        return vendorManager;
    }

    /**
     * VendorResolver.setState ignores a repeated value; a changed value triggers refreshApps.
     */
    public void setVendorState(int state) {
        getVendorManager().setState(state);
    }


    /**
     * The listener is added before the receiver is registered and before car mode is set, so
     * car-mode callbacks raised by these steps can reach this object. setCarMode(true) is called
     * only when car mode is not already active. The loader's worker is started before it becomes
     * the package listener, so package changes are delivered to a running loader.
     */
    private void startCarMode() {
        if (carModeStarted) {
            CrashLogger.logVerbose("ocm", "start : already started...");
            return;
        }
        CrashLogger.logNotice("UVSScenario", "enable carmode on Engine");

        CarModeControl.getInstance().addListener(this);
        CarModeControl.getInstance().registerReceiver();
        if (!CarModeControl.getInstance().isCarModeActive()) {
            CarModeControl.getInstance().setCarMode(true);
        }
        packageMonitor.register();
        if (appLoader != null) {
            appLoader.startWorker();
            packageMonitor.setListener(appLoader);
        }
        setCarModeRunning(true);
        carModeStarted = true;

    }

    /**
     * Undoes startCarMode, but leaves system car mode on while the application reports it locked.
     * The package listener is cleared before appLoader.onResume, and the launch history is saved
     * so it persists after the engine stops. carModeStarted is cleared last, so a repeated stop
     * only logs.
     */
    private void stopCarMode() {
        if (!carModeStarted) {
            CrashLogger.logTrace("ocm", "stop : NOT running...");
            return;
        }
        CrashLogger.logNotice("UVSScenario", "disable carmode on Engine");
        if (!app.isCarModeLocked()) CarModeControl.getInstance().setCarMode(false);
        CarModeControl.getInstance().removeListener(this);
        CarModeControl.getInstance().unregisterReceiver();
        packageMonitor.unregister();
        if (appLoader != null) {
            packageMonitor.setListener(null);
            appLoader.onResume();
        }
        setCarModeRunning(false);
        recentApps.save();
        carModeStarted = false;


    }

    public FavoriteInfoManager getAppLoader() {
        return appLoader;
    }

    public List<MenuItem> getInstalledApps() {
        return appLoader.getFavorites();
    }

    /**
     * The favourite slots as categories; the first four are map, music, radio and video.
     */
    public List<AppCategory> getAppCategories() {
        // Returns null when the loader has no favourites; otherwise returns a new list, so
        // changing it does not alter the loader's list.
        List<MenuItem> favorites = appLoader.getFavorites();
        return favorites == null ? null : new ArrayList<AppCategory>(favorites);
    }

    public List<RecommendItem> getAppItems(int category) {
        return appLoader.getItemsForPage(category);
    }

    public List<AppInfo> getAvailableApps() {
        return appLoader.getInstalledApps();
    }

    public List<AppInfo> getAppsByCategory(int category) {
        return appLoader.getCategoryApps(category);
    }

    /**
     * Linear scan of the installed apps with an exact package match; the first match wins. Returns
     * null for a null or empty name, or when nothing matches.
     */
    public Drawable getAppIcon(String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            CrashLogger.logTrace("ocm", "getAppIcon :  package name is empty!!");
            return null;
        }

        for (AppInfo ai : appLoader.getInstalledApps()) {
            if (packageName.equals(ai.getPackageName())) {
                return ai.getIcon();
            }
        }
        return null;
    }


    public void saveHotkeyApp(AppInfo appInfo, int hotkeyId) {
        hotkeyManager.setLatestApp(hotkeyId, appInfo);
    }


    public void refreshApps() {
        appLoader.scheduleRefresh(false);
    }

    /**
     * Only a SecurityException is caught and logged; any other exception from startActivity
     * reaches the caller. FLAG_ACTIVITY_NEW_TASK is required because the application context is
     * not an activity.
     */
    private void launchIntent(Intent intent) {

        if (intent == null) {
            CrashLogger.logTrace("ocm", "runApp intent is null");
            return;
        }
        AccessibilityHelper.prepareLaunch(app);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            app.startActivity(intent);
        } catch (SecurityException se) {
            CrashLogger.logError("ocm", "security exception on runApp :" + intent.toString());
        }
    }

    /**
     * The app is added to the history before the launch, so it is recorded even if the launch
     * fails.
     */
    public void launchApp(AppInfo appInfo, int category) {
        recentApps.addApp(appInfo);
        launchIntent(appInfo.getLaunchIntent());
    }

    /**
     * Hotkey 4 first sends a local "LaunchDial" broadcast. Every hotkey, 4 included, then saves
     * the app as that key's latest app and launches it.
     */
    public void onHotkeyPressed(AppInfo appInfo, int hotkeyId) {
        if (hotkeyId == 4) {
            Intent intent = new Intent("LaunchDial");
            sendBroadcast(intent);
        }
        saveHotkeyApp(appInfo, hotkeyId);
        launchApp(appInfo, hotkeyId);
    }

    public boolean isHotkeyEnabled() {
        return hotkeyEnabled;
    }

    public void setHotkeyEnabled(boolean hotkeyEnabled) {
        this.hotkeyEnabled = hotkeyEnabled;
    }

    public void setHideLauncher(boolean hide) {
        hideLauncher = hide;
    }

    public boolean isHideLauncher() {
        return hideLauncher;
    }

    public void markPendingRestart() {
        pendingRestart = true;
    }

    /**
     * Reads and resets in one call: after markPendingRestart the first call returns true and a
     * second returns false.
     */
    public boolean consumePendingRestart() {
        boolean pending = pendingRestart;
        pendingRestart = false;
        return pending;
    }

    public boolean isPendingRestart() {
        return pendingRestart;
    }

    private void setCarModeRunning(boolean carModeRunning) {
        CarlinkManager.carModeRunning = carModeRunning;
    }

    public boolean isCarModeRunning() {
        return carModeRunning;
    }

    /**
     * The exit is signalled to MainActivity through the ExitLauncher extra on a new-task start.
     */
    public void exitLauncher() {
        CrashLogger.logNotice("UVSScenario", "send broadcast message: LAUNCHER_EXIT");

        Intent i = new Intent(app, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        i.putExtra("ExitLauncher", true);
        app.startActivity(i);
    }

    /**
     * Portrait and landscape toasts come from the same helper; showAlert below uses the landscape
     * one.
     */
    public void showToast(int title, int message, int length) {
        toaster.createPortraitToast(title, message, length).show();
    }

    public void showAlert(int title, int message, int length) {
        toaster.createLandscapeToast(title, message, length).show();
    }

    public void openMainActivity() {
        Intent openApp = new Intent(app, MainActivity.class);
        openApp.setAction(Intent.ACTION_MAIN);
        openApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(openApp);
    }

    /**
     * The first call only shows the tutorial dialog and records that it was shown, so the hotkey
     * takes effect from the second call on. With hotkey set 0, the count from getHotkeyCount picks
     * the toast: 0 shows the map message, 1 the music message, and 2 or more shows nothing. Set 1
     * starts the service; any other value is only logged.
     */
    public void handleHotkey() {
        if (!preferences.isHotkeyTutorial()) {
            showConfirmDialog(R.string.hotkey_tutorial);

            preferences.setHotkeyTutorial(true);
        } else {
            int hotkeyType = preferences.getHotkeySet();

            if (hotkeyType == 0) {
                int hotkeyCount = CarlinkManager.getInstance().getHotkeyCount();

                if (hotkeyCount == 0) {
                    CarlinkManager.getInstance().showToast(R.string.noti_title_string, R.string.hotkey_switching_none_map, Toast.LENGTH_LONG);
                } else if (1 == hotkeyCount) {
                    CarlinkManager.getInstance().showToast(R.string.noti_title_string, R.string.hotkey_switching_none_music, Toast.LENGTH_LONG);
                }
            } else if (1 == hotkeyType) {
                startHotkeyService();
            } else {
                CrashLogger.logInfo("ocm", "hotkey not used!! UVSPreference HOTKEY_TYPE_OFF !!");
            }
        }
    }

    /**
     * Starts HotkeyService only while a sink is connected; before connectSink and after
     * disconnectSink it logs and returns.
     */
    private void startHotkeyService() {
        if (!hotkeyServiceRunning) {
            CrashLogger.logTrace("ocm", "hotkey service is not started!!");
            return;
        }
        Intent service = new Intent(app, HotkeyService.class);
        app.startService(service);
    }

    /**
     * Runs on every disconnect; stopping a service that is not running has no effect.
     */
    private void stopHotkeyService() {
        Intent service = new Intent(app, HotkeyService.class);
        app.stopService(service);
    }


    public int getHotkeyCount() {
        return this.hotkeyManager.switchToNextApp();
    }

    public void resetHotkeys() {
        this.hotkeyManager.clear();
    }

    public String getHotkeyName(int hotkeyId) {
        return hotkeyManager.getSavedPackage(hotkeyId);
    }

    public String getHotkeyTarget(int hotkeyId) {
        return hotkeyManager.getLatestPackage(hotkeyId);
    }

    /**
     * The activity is started through an immutable PendingIntent with request code 0. A
     * CanceledException from send is ignored, so the dialog then silently does not appear.
     */
    private void showConfirmDialog(int textId) {
        Bundle bundle = new Bundle();
        bundle.putInt("textId", textId);
        Intent intent = new Intent(app.getApplicationContext(), UVSConfirmActivity.class);
        intent.putExtras(bundle);

        PendingIntent pendingIntent =
                PendingIntent.getActivity(app.getApplicationContext(),
                        0, intent, PendingIntent.FLAG_IMMUTABLE);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
        }
    }

    /**
     * A user rotation change turns the orientation-lock preference off, which also silences
     * onOrientationLockInfoChanged until it is turned back on.
     */
    public void onRotationChangedByUser() {
        CrashLogger.logVerbose("ocm", "onSettingRotationChangedByUser");
        showToast(R.string.noti_title_string, R.string.toast_orientation_changed_by_user, Toast.LENGTH_LONG);
        preferences.setOrientationLockOn(false);
    }

    public void resetOrientationLock() {
        preferences.setBrightnessControl(false);
    }

    /**
     * The alert is posted to the handler so it shows on the handler's thread. The map entry is
     * written right away, so a second call for the same origin before the post runs still does not
     * warn twice.
     */
    public void onOrientationLockInfoChanged(String originName, String targetName) {
        CrashLogger.logVerbose("ocm", "onOrientationLockInfoChanged : " + originName);
        if (orientationWarningSupported && preferences.isOrientationLockOn()) {
            // the warning is shown once per origin
            if (!orientationLockMap.containsKey(originName)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showAlert(R.string.noti_title_string, R.string.uvs_toast_orientation_lock_info, Toast.LENGTH_LONG);
                    }
                });
                orientationLockMap.put(originName, false);
            }
        }
    }

    /**
     * The item is marked selected before any launch. Flagged items go to the store checked by
     * isOneStoreInstalled: with that store present, the item key becomes the intent data; without
     * it, or on any exception, the web intent opens. Unflagged items open the market details page
     * for their package, and exceptions there are not caught.
     */
    public void launchStoreFor(RecommendItem item) {
        item.setSelected(true);

        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

        if (item.isFlagged()) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW,
                    android.net.Uri.parse("https://onesto.re/0000163382"));
            webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Without the store app, or when its launch throws, the web link opens instead.
            if (isOneStoreInstalled()) {
                try {
                    intent.setData(Uri.parse(item.getKey()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.app.startActivity(intent);
                } catch (Exception e) {
                    CrashLogger.logDebug("ocm", "start Onestore is failed");
                    this.app.startActivity(webIntent);
                }
            } else {
                this.app.startActivity(webIntent);
            }
        } else {
            intent.setData(Uri.parse("market://details?id=" + item.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.app.startActivity(intent);
        }
    }

    public void requestDownloadApp(String packageName) {
        CrashLogger.logVerbose("ocm", "requestDownloadApp : " + packageName);

        try {
            String url = "market://details?id=" + packageName;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.app.startActivity(intent);
        } catch (Exception e) {
            CrashLogger.logTrace("ocm", "requestDownloadApp : " + "FAIL - " + e);
        }
    }

    /**
     * ACTION_DELETE with a "package:" URI asks the system to show its uninstall confirmation for
     * that package; failures are only logged.
     */
    public void requestUninstallApp(String packageName) {
        CrashLogger.logVerbose("ocm", "requestUninstallApp : " + packageName);
        try {
            Uri packageURI = Uri.parse("package:" + packageName);
            Intent uninstallIntent =
                    new Intent(Intent.ACTION_DELETE, packageURI);
            uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.app.startActivity(uninstallIntent);
        } catch (Exception e) {
            CrashLogger.logTrace("ocm", "requestUninstallApp : " + "FAIL - " + e);
        }
    }

    /**
     * Scans every installed application and matches by substring, not equality, returning on the
     * first hit.
     */
    private boolean isOneStoreInstalled() {
        List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(0);
        final int appCount = installedApps.size();
        for (int i = 0; i < appCount; i++) {
            if (installedApps.get(i).packageName.contains("com.skt.skaf.A000Z00040")) {
                return true;
            }
        }

        return false;
    }


    @Override
    public void onEngineStart(CallEventListener callEventListener) {
        startCarMode();
    }

    @Override
    public void onEngineStop() {
        stopCarMode();
    }

    @Override
    public void onCarModeEntered() {
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process see the exit action.
     */
    @Override
    public void onCarModeExited() {
        CrashLogger.logNotice("UVSScenario", "send broadcast message: EXIT_CARMODE");
        Intent exitCarmodeIntent = new Intent("com.dornero.uvs.carlink.carmode.exit");
        sendBroadcast(exitCarmodeIntent);
    }

    @Override
    public void onSinkStateChanged(int state) {
        if (!hotkeyServiceRunning) {
            disconnectSink();
        }
    }

    @Override
    public void onSinkStop() {
        disconnectSink();
    }

    @Override
    public void onSinkConnected(DisplayTarget target) {

        SinkInfo info = target.getSinkInfo();

        // The check requires the preference to be on, a vendor other than "symc" and valid info;
        // otherwise fullscreen start is kept.
        SdcInfo calInfo = new SdcInfo(info.getDetailsString(), 1);


        if (preferences.isStartFullScreen()) {
            // Fullscreen start is turned off only when the preference is on, the vendor differs from
            // "symc" and the info is valid.
            if (!calInfo.getVendor().equals("symc") && calInfo.isValid()) {
                preferences.setStartFullScreen(false);
            }
        }

        preferences.setLatestConnectionInfo(info.getDetailsString());

        if (info.isOrientationWarning()) {
            CrashLogger.logVerbose("ocm", "sink support OrientationWarning");
            // Only ever set here; disconnectSink clears it.
            orientationWarningSupported = true;
        }

        connectSink(info);
        // 2 is the vendor's connected state
        setVendorState(2);
    }

    @Override
    public void onSinkIdle(DisplayTarget target) {
    }

    @Override
    public void onSinkReady() {
    }

    @Override
    public void onSinkPaused() {
    }

    @Override
    public void onSinkLost() {
        // Handled the same way as onSinkStop.
        disconnectSink();
    }

    private void connectSink(SinkInfo sink) {
        hotkeyServiceRunning = true;
        updateSinkInfo(sink);
    }

    /**
     * hotkeyServiceRunning is cleared first, so startHotkeyService refuses until the next
     * connection. Passing null to updateSinkInfo makes the resolver fall back to an empty
     * SinkInfo.
     */
    private void disconnectSink() {
        hotkeyServiceRunning = false;
        orientationWarningSupported = false;

        stopHotkeyService();

        updateSinkInfo(null);
    }

    /**
     * Sends the intent through the local broadcast manager.
     */
    private void sendBroadcast(Intent broadcastIntent) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(broadcastIntent);
    }

    /**
     * The default home app can change while running, so the home package is resolved again here.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        homePackage = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
    }

    public boolean isOrientationLocked() {
        return orientationLocked;
    }

    public void setOrientationLocked(boolean orientationLocked) {
        this.orientationLocked = orientationLocked;
    }


    public boolean isAutoRotate() {
        return autoRotate;
    }

    public void setAutoRotate(boolean autoRotate) {
        this.autoRotate = autoRotate;
    }

    public AppInfo getAppByPackage(String packageName) {
        return appRepository.getAppInfo(packageName);
    }

    public String getHomePackage() {
        return homePackage;
    }

}
