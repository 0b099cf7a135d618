/*
 * Hosts the setup steps shown before the main screen. On create, and again on each fragment
 * resume, it asks ScenarioManager whether any scenario remains. With none left it starts
 * MainActivity and finishes. Otherwise showStarter swaps in the fragment for the current scenario
 * and may turn car mode on. The fragments call back into its public methods to open settings,
 * install or uninstall packages, open store pages, record preferences, request permissions or
 * exit. A local resume broadcast finishes it.
 */
package com.dornero.uvs.carlink.starter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.carlink.MainActivity;
import com.dornero.uvs.carlink.MainApplication;
import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.carmode.CarModeControl;
import com.dornero.uvs.carlink.control_interface.CarLinkStatusReporter;
import com.dornero.uvs.carlink.preference.CarlinkPreferences;
import com.dornero.uvs.carlink.scenario.PermissionHelper;
import com.dornero.uvs.carlink.scenario.PermissionItem;
import com.dornero.uvs.carlink.util.LogUtils;
import com.dornero.uvs.carlink.util.ToastHelper;
import com.dornero.uvs.core.api.ApiManager;
import com.dornero.uvs.core.transport.UsbAoaManager;
import com.dornero.uvs.core.utils.DeviceUtil;
import com.dornero.uvs.core.utils.packages.PackageChecker;
import com.dornero.uvs.core.utils.packages.UvsPackageUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StarterActivity extends FragmentActivity {
    /**
     * currentFragment and currentType track what showStarter last committed, and currentType
     * starts as NONE.
     */
    StarterFragment currentFragment = null;

    long startTime = 0;

    CarlinkPreferences preferences;
    ToastHelper notifier;
    MainApplication app;
    PermissionHelper permissionHelper;
    private ScenarioManager starterManager;

    private ScenarioManager.ScenarioType currentType = ScenarioManager.ScenarioType.NONE;

    private PackageChecker packageResolver;

    private boolean pending = false;
    /**
     * Set by readUrl and read by openStoreFor, and it keeps its value between calls.
     */
    private String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String TAG = "stater-act";
        LogUtils.logTrace(TAG);

        permissionHelper = new PermissionHelper(this);
        packageResolver = new PackageChecker(getApplicationContext(), null);
        preferences = CarlinkPreferences.getInstance();
        notifier = ToastHelper.create(this);
        app = (MainApplication) getApplication();

        starterManager = new ScenarioManager(getApplication());
        // With no scenario left it leaves through finishWithResult. It returns before
        // setContentView and before the resume receiver is registered.
        if (starterManager.hasNoScenario(null)) {
            LogUtils.logInfo(TAG, "don't need install scenario...");

            finishWithResult(Activity.RESULT_OK);
            return;
        }

        setContentView(R.layout.starter_layout);
        // The receiver is registered only on the path that shows the setup UI, and onDestroy
        // unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(resumeReceiver, new IntentFilter("com.dornero.uvs.carlink.mainactivity.resume"));

        LogUtils.logDebugTrace(TAG);
    }

    @Override
    protected void onStart() {
        super.onStart();
        final String TAG = "stater-act";
        LogUtils.logTrace(TAG);
        LogUtils.logDebugTrace(TAG);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        final String TAG = "stater-act";
        LogUtils.logTrace(TAG);
        // The scenario is read again on every fragment resume. A step finished in another
        // activity, such as a settings screen opened by a fragment, is therefore picked up here.
        if (starterManager.hasNoScenario(null)) {
            finishWithResult(Activity.RESULT_OK);
            return;
        }

        showStarter(starterManager.getCurrentScenario());
        LogUtils.logDebugTrace(TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();
        final String TAG = "stater-act";
        LogUtils.logTrace(TAG);
        LogUtils.logDebugTrace(TAG);
    }

    @Override
    protected void onStop() {
        super.onStop();
        final String TAG = "stater-act";
        LogUtils.logTrace(TAG);
        LogUtils.logDebugTrace(TAG);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        final String TAG = "stater-act";
        LogUtils.logTrace(TAG);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resumeReceiver);
        LogUtils.logDebugTrace(TAG);
    }

    /**
     * @see android.app.Activity#setTitle(CharSequence)
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);


    }

    private void showStarter(ScenarioManager.ScenarioType id) {
        final String TAG = "stater-act";
        // The setup info is broadcast on every call, before the duplicate check below.
        UsbAoaManager.getInstance().broadcastSetupInfo(id);

        // Repeated resumes with the same scenario keep the committed fragment. currentType starts
        // as NONE, so a first call with NONE also returns here, without adding a fragment or
        // touching car mode.
        if (currentType == id) {
            Log.d(TAG, "already running fragment id :" + id);
            return;
        }

        // canEnterCarmode ends up true for every case except CARMODE_DEFAULT. pendingRestart is
        // true only for the plugin install, uninstall and update cases.
        boolean canEnterCarmode = false;
        boolean pendingRestart = false;
        StarterFragment fragment = null;
        switch (id) {
            case NONE:
                fragment = CarModeEnableFragment.newInstance(id);
                canEnterCarmode = true;
                break;
            case CARMODE_DEFAULT:
                fragment = CarModeDefaultFragment.newInstance(id);
                break;
            case SPLASH:
                fragment = EmptyFragment.newInstance(id);
                canEnterCarmode = true;
                break;

            case INSTALL_UVS_SERVICE:
            case INSTALL_UVS_PROXY:
            case UNINSTALL_UVS_SERVICE:
            case UNINSTALL_UVS_PROXY:
            case UPDATE_UVS_APP:
            case UPDATE_UVS_SERVICE:
            case UPDATE_UVS_PROXY:
                fragment = PluginFragment.newInstance(id);
                canEnterCarmode = true;
                pendingRestart = true;
                break;

            case TUTORIAL:
                fragment = TutorialFragment.newInstance(id);
                canEnterCarmode = true;
                break;

            case ACCESSIBILITY:
                fragment = AccessibilityFragment.newInstance(id);
                canEnterCarmode = true;
                break;

            case ACCESSIBILITY_RESTART:
                fragment = AccessibilityRestartFragment.newInstance(id);
                canEnterCarmode = true;
                break;

            case WRITE_SETTING:
            case OVERLAY:
            case NOTIFICATION_ACCESS_SETTING:
                fragment = WriteSettingFragment.newInstance(id);
                canEnterCarmode = true;
                break;
            case PERMISSION_SETTING:
                fragment = PermissionFragment.newInstance(id);
                canEnterCarmode = true;
                break;
            case REMOTE_PERMISSION_SETTING:
                fragment = RPermissionFragment.newInstance(id);
                canEnterCarmode = true;
                break;
            case KNOX_LICENSE_ACTIVATION:
            case KNOX_DEVICE_ADMIN:
                fragment = KnoxLicenseFragment.newInstance(id);
                canEnterCarmode = true;
                break;

            case MIRRORING_AGREEMENT:
                fragment = MirroringAgreementFragment.newInstance(id);
                canEnterCarmode = true;
                break;
            case HAS_MAC_IN_PROP:
            case HOTSPOT_INFO:
                // Oreo or later shows ConnectionInfoFragment for both types, and older releases
                // show MacFromPrefFragment.
                if (DeviceUtil.isOreoOrLater()) {
                    fragment = ConnectionInfoFragment.newInstance(id);
                } else {
                    fragment = MacFromPrefFragment.newInstance(id);
                }
                canEnterCarmode = true;
                break;

            // An unlisted type logs an error and leaves fragment null. The previous fragment and
            // currentType then stay, although car mode may still be switched on below.
            default:
                LogUtils.logError(TAG, "starterType is wrong!! (starterType : %d)", id);
                canEnterCarmode = true;
                break;
        }

        if (fragment != null) {
            currentType = id;
            currentFragment = fragment;

            // replace() removes whatever fragment sits in R.id.starter, and commit() applies the
            // change asynchronously.
            androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.starter, currentFragment);
            ft.commit();
        }

        // Car mode is switched on only when CarlinkManager reports no pending restart and the
        // scenario allows it. It is also skipped if car mode is already active.
        if (!CarlinkManager.getInstance().isPendingRestart() && canEnterCarmode) {
            if (!CarModeControl.getInstance().isCarModeActive()) {
                CarModeControl.getInstance().setCarMode(true);

            }
        }

        // While a restart is pending, any scenario other than the plugin install, uninstall and
        // update ones calls reportTestUpdate.
        if (CarlinkManager.getInstance().isPendingRestart() && !pendingRestart) {
            CarLinkStatusReporter.reportTestUpdate(this);
        }
    }

    private BroadcastReceiver resumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dornero.uvs.carlink.mainactivity.resume".equals(action)) {
                // finish() is called from a new thread rather than on the thread that delivered
                // the broadcast.
                new Thread(new Runnable() {
                    public void run() {
                        finish();
                    }
                }).start();
            }
        }
    };

    /**
     * The result reaches MainActivity as an intent extra named result, not through setResult, and
     * this activity finishes after starting it.
     */
    public void finishWithResult(int result) {
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("result", result);
        startActivity(i);
        finish();
    }

    /**
     * Resolves the package name from the type and hands it to CarlinkManager for download.
     */
    public void installPackage(int type) {
        String pkg = packageFor(type);
        CarlinkManager.getInstance().requestDownloadApp(pkg);
    }

    /**
     * The store key is "lg" only for the "com.dornero.uvsservice.flg" package and "samsung" for
     * everything else. The URL is that key's "value" entry in alias/deviceconfig.json.
     */
    public void openStoreFor(int type) {
        String pkg = packageFor(type);
        String storeType = "samsung";
        if (pkg.equals("com.dornero.uvsservice.flg")) {
            storeType = "lg";
        }

        // loadDeviceConfig writes into the url field. If the JSON cannot be parsed or the key is
        // missing, the field keeps its previous value and that value is opened.
        loadDeviceConfig(storeType);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    private void loadDeviceConfig(String storeType) {
        try {
            String deviceConfig = readDeviceConfig(getApplicationContext());
            JSONObject root = new JSONObject(deviceConfig);
            // getJSONObject throws JSONException when the store key is absent; the exception is
            // printed and url stays unchanged.
            readUrl(root.getJSONObject(storeType));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void readUrl(JSONObject deviceConfig) {
        try {
            url = deviceConfig.getString("value");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Static, so any holder of a Context can read the same asset without an instance of this
     * activity.
     */
    public static String readDeviceConfig(Context context) {
        return ApiManager.readAssetFile(context, "alias/deviceconfig.json");
    }

    public void uninstallPackage(int type) {
        String pkg = null;
        // For type 1, a package reported by findInvalidPackage is uninstalled first. When it
        // returns null, or for any other type, the package from packageFor is used. For example,
        // type 2 always uninstalls the proxy package.
        if (1 == type) {
            pkg = packageResolver.findInvalidPackage();
        }

        if (pkg == null) {
            pkg = packageFor(type);
        }

        CarlinkManager.getInstance().requestUninstallApp(pkg);
    }

    /**
     * Type 1 maps to the UVS service package and type 2 to the proxy package. Any other value
     * falls back to "com.dornero.uvs.carlink".
     */
    private String packageFor(int type) {
        String pkg = "com.dornero.uvs.carlink";
        switch (type) {
            case 1:
                pkg = UvsPackageUtil.getInstance().getUvsPackageName();
                break;
            case 2:
                pkg = UvsPackageUtil.getProxyPackage();
                break;
        }

        return pkg;
    }

    public void openAccessibilitySettings() {
        startActivity(new Intent(
                android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }

    public void openOverlaySettings() {
        permissionHelper.openOverlaySettings();
    }

    public void openWriteSettings() {
        permissionHelper.openWriteSettings();
    }

    /**
     * CarlinkManager exits the launcher before this activity finishes, and
     * AccessibilityRestartFragment's OK button reaches this method.
     */
    public void exitApp() {
        CarlinkManager.getInstance().exitLauncher();

        finish();
    }

    /**
     * Besides storing the preference, it calls ScenarioManager.setHotspotDismissed(true) whatever
     * value is passed.
     */
    public void setConnectionInfoTutorial(Boolean value) {
        preferences.setConnectionInfoTutorial(value);
        ScenarioManager.setHotspotDismissed(true);
    }
    public boolean isConnectionInfoTutorial() {
        return preferences.isConnectionInfoTutorial();
    }
    public void setMirroringAgreement(Boolean value) {
        preferences.setMirroringAgreement(value);
    }

    public ArrayList<PermissionItem> getRationaleItems() {
        return this.permissionHelper.getRationaleItems();
    }

    /**
     * Shows a long toast built from the notification title and permission hint strings, then opens
     * the app's settings screen.
     */
    private void showPermissionDialog() {
        notifier.buildPortraitToast(
                getResources().getString(R.string.noti_title_string),
                getResources().getString(R.string.dlg_permission_where_string),
                Toast.LENGTH_LONG).show();

        permissionHelper.openAppSettings();
    }

    /**
     * Nothing is requested when allPermissionsGranted() returns true. The first call only sets the
     * skip flag and then requests. Later calls send the user to app settings if any permission is
     * permanently denied, because the system dialog would not appear again.
     */
    public void checkPermission() {
        if (permissionHelper.allPermissionsGranted()) {
            Log.i("stater-act", "checkPermission pass!!");
            return;
        }

        if (!preferences.isPermissionSkip()) {
            preferences.setPermissionSkip(true);
        } else {
            if (!permissionHelper.hasNoPermanentlyDenied(StarterActivity.this)) {
                showPermissionDialog();
                return;
            }
        }

        permissionHelper.requestPermissions(StarterActivity.this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Android delivers empty arrays when a permission request is interrupted, and that case
        // sends the user to app settings. ScenarioManager.restartActivity is then called whatever
        // the outcome.
        if (permissions.length == 0 || grantResults.length == 0) {
            Log.i("stater-act", "onRequestPermissionsResult length error!!");
            showPermissionDialog();
        }
        ScenarioManager.restartActivity(this);
    }


}
