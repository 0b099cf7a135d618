/*
 * Decides which starter screen, if any, must be gone through before the car link can run.
 * determineScenario refreshes a package snapshot, then runs checks in a fixed order and keeps the
 * first blocking scenario in currentScenario. Car mode, device admin, package uninstall, install,
 * update and license results are returned directly. The later permission and setup results are
 * replaced by TUTORIAL until setTutorialShown(true) is called. tutorialShown and hotspotDismissed
 * are static, so every instance in the process shares them, and they outlast the activity restart
 * that TutorialFragment triggers.
 */
package com.dornero.uvs.carlink.starter;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.carmode.CarModeControl;
import com.dornero.uvs.carlink.control_interface.CarLinkStatusReporter;
import com.dornero.uvs.carlink.knox.KnoxAdminReceiver;
import com.dornero.uvs.carlink.preference.CarlinkPreferences;
import com.dornero.uvs.carlink.scenario.PermissionHelper;
import com.dornero.uvs.core.accessibility.TopActivityAccessibility;
import com.dornero.uvs.core.bluetooth.BluetoothUtils;
import com.dornero.uvs.core.display.TouchMethodChecker;
import com.dornero.uvs.core.utils.DeviceUtil;
import com.dornero.uvs.core.utils.packages.PackageChecker;
import com.dornero.uvs.core.utils.packages.UvsPackageUtil;
import com.dornero.uvs.core.wifi.HotspotManager;

import java.util.ArrayList;

public class ScenarioManager {


    private Context context;

    private PermissionHelper permissionChecker;
    private PackageChecker packageChecker;

    /**
     * Slot 0 is the app, 1 the service and 2 the proxy. determineScenario replaces the whole array
     * before any check runs; the private checks read slots 1 and 2 directly, and the initial array
     * holds only nulls.
     */
    private PackageChecker.PackageEntry packageInfos[] = new PackageChecker.PackageEntry[3];

    /**
     * Last result of determineScenario; NONE until that has run.
     */
    private ScenarioType currentScenario = ScenarioType.NONE;

    private CarlinkPreferences preferences;
    /**
     * tutorialShown is set by TutorialFragment just before it restarts the activity.
     */
    private static boolean tutorialShown;
    private static boolean hotspotDismissed;

    public enum ScenarioType {
        NONE,
        CARMODE_DEFAULT,
        CARMODE_ENABLE,
        INSTALL_UVS_SERVICE,
        INSTALL_UVS_PROXY,
        UNINSTALL_UVS_SERVICE,
        UNINSTALL_UVS_PROXY,
        UPDATE_UVS_APP,
        UPDATE_UVS_SERVICE,
        UPDATE_UVS_PROXY,
        TUTORIAL,
        ACCESSIBILITY,
        ACCESSIBILITY_RESTART,
        OVERLAY,
        WRITE_SETTING,
        PERMISSION_SETTING,
        REMOTE_PERMISSION_SETTING,
        MIRRORING_AGREEMENT,
        SPLASH,
        SCREEN_CAPTURE,
        NOTIFICATION_ACCESS_SETTING,
        HAS_MAC_IN_PROP,
        HOTSPOT_INFO,
        KNOX_DEVICE_ADMIN,
        KNOX_LICENSE_ACTIVATION,
        UNLOCK_SCREEN;

        @Override
        public String toString() {
            // Prefixes the constant name, e.g. TUTORIAL prints as SCENARIO_TYPE_TUTORIAL.
            return "SCENARIO_TYPE_" + name();
        }
    }

    public ScenarioManager(Context context) {
        this.context = context;

        permissionChecker = new PermissionHelper(context);
        packageChecker = new PackageChecker(context, null);
        preferences = CarlinkPreferences.getInstance();
    }

    public ScenarioType determineScenario(ArrayList<Integer> validPermissions) {

        if (validPermissions == null) {
            validPermissions = new ArrayList<>();
        }

        // Refreshes the three package entries first, because checkUninstall, checkInstall and
        // checkUpdate all read this snapshot.
        packageInfos = packageChecker.checkPackages();

        // Order matters: each of these six checks returns at once. For example, a missing service
        // package (INSTALL_UVS_SERVICE) hides any pending update or license step until it is
        // resolved.
        currentScenario = checkCarMode();
        if (currentScenario != ScenarioType.NONE) {
            return currentScenario;
        }

        currentScenario = checkKnoxAdmin();
        if (currentScenario != ScenarioType.NONE) {
            return currentScenario;
        }

        currentScenario = checkUninstall();
        if (currentScenario != ScenarioType.NONE) {
            return currentScenario;
        }

        currentScenario = checkInstall();
        if (currentScenario != ScenarioType.NONE) {
            return currentScenario;
        }

        currentScenario = checkUpdate();
        if (currentScenario != ScenarioType.NONE) {
            return currentScenario;
        }

        currentScenario = checkKnoxLicense();
        if (currentScenario != ScenarioType.NONE) {
            return currentScenario;
        }

        ScenarioType scenario = ScenarioType.NONE;

        // do/while(false) gives a single exit: the first check that returns something other than
        // NONE breaks out, and the later checks do not run.
        do {
            scenario = checkAccessibility();
            if (scenario != ScenarioType.NONE) break;

            scenario = checkAccessibilityRestart();
            if (scenario != ScenarioType.NONE) break;

            scenario = checkOverlay();
            if (scenario != ScenarioType.NONE) break;

            scenario = checkWriteSettings();
            if (scenario != ScenarioType.NONE) break;

            scenario = checkPermissionSetting();
            if (scenario != ScenarioType.NONE) break;

            scenario = checkRemotePermission();
            if (scenario != ScenarioType.NONE) break;

            scenario = checkMirroringAgreement();
            if (scenario != ScenarioType.NONE) break;

            scenario = checkMacInProp();
            if (scenario != ScenarioType.NONE) break;

            scenario = checkHotspot();
            if (scenario != ScenarioType.NONE) break;
        } while (false);

        // Any setup gap first yields TUTORIAL while tutorialShown is false. For example, with the
        // overlay permission missing and the tutorial not yet seen, the result is TUTORIAL; after
        // the tutorial sets the flag and restarts, the same state yields OVERLAY.
        currentScenario = ScenarioType.NONE;
        if (scenario != ScenarioType.NONE) {
            if (!tutorialShown) {
                currentScenario = ScenarioType.TUTORIAL;
            } else {
                currentScenario = scenario;
            }
        }

        return currentScenario;
    }

    /**
     * Checks if there is no scenario to handle.
     *
     * @return true if there is no scenario to handle
     */
    public boolean hasNoScenario(ArrayList<Integer> validPermissions) {
        // Runs the full determination, so it also overwrites currentScenario and may send the
        // install or update status reports.
        ScenarioManager.ScenarioType scenario = determineScenario(validPermissions);

        return scenario == ScenarioType.NONE;
    }

    public ScenarioType getCurrentScenario() {
        return currentScenario;
    }

    public static void setTutorialShown(boolean tutorialShown) {
        ScenarioManager.tutorialShown = tutorialShown;
    }

    public static void setHotspotDismissed(boolean hotspotDismissed) {
        ScenarioManager.hotspotDismissed = hotspotDismissed;
    }

    /**
     * recreate exists from API 11. Older releases restart by finishing and relaunching the same
     * intent, with transition animations suppressed on both sides.
     */
    public static void restartActivity(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            activity.recreate();
        } else {
            final Intent intent = activity.getIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.overridePendingTransition(0, 0);
            activity.finish();
            activity.overridePendingTransition(0, 0);
            activity.startActivity(intent);
        }
    }

    private ScenarioType checkCarMode() {
        // This is the first check in determineScenario, so CARMODE_DEFAULT outranks every other
        // scenario.
        if (CarModeControl.getInstance().canEnterCarMode()) {
            return ScenarioType.NONE;
        } else {
            return ScenarioType.CARMODE_DEFAULT;
        }
    }

    private ScenarioType checkUninstall() {
        // Nothing needs removing when the UVS packages are not supported on this device.
        if (!UvsPackageUtil.getInstance().isUvsSupported()) {
            return ScenarioType.NONE;
        }

        // Any invalid package the checker reports maps to UNINSTALL_UVS_SERVICE, ahead of the
        // proxy-specific rules below.
        String invalidPackage = packageChecker.findInvalidPackage();
        if (invalidPackage != null) {
            return ScenarioType.UNINSTALL_UVS_SERVICE;
        }

        PackageChecker.PackageEntry uvsService = packageInfos[1];
        PackageChecker.PackageEntry uvsProxy = packageInfos[2];

        // These rules apply only when a proxy is required. An invalid proxy is removed first, then
        // an invalid service, and a proxy left installed without its service is also removed.
        if (UvsPackageUtil.getInstance().needsUvsProxy() && uvsProxy.isInvalid()) {
            return ScenarioType.UNINSTALL_UVS_PROXY;
        } else if (UvsPackageUtil.getInstance().needsUvsProxy() && uvsService.isInvalid()) {
            return ScenarioType.UNINSTALL_UVS_SERVICE;
        } else if (UvsPackageUtil.getInstance().needsUvsProxy() && uvsService.isNotInstalled() &&
                !uvsProxy.isNotInstalled()) {
            return ScenarioType.UNINSTALL_UVS_PROXY;
        }

        return ScenarioType.NONE;
    }

    private ScenarioType checkInstall() {
        if (!UvsPackageUtil.getInstance().isUvsSupported()) {
            return ScenarioType.NONE;
        }

        PackageChecker.PackageEntry uvsService = packageInfos[1];
        PackageChecker.PackageEntry uvsProxy = packageInfos[2];

        // The service is checked before the proxy, so with both missing the service install comes
        // first. The status report is sent only while CarlinkManager has a restart pending.
        if (uvsService.isNotInstalled()) {
            if (CarlinkManager.getInstance().isPendingRestart()) {
                CarLinkStatusReporter.reportInstall(context,
                        uvsService.getPackageName(),
                        context.getString(R.string.uvs_interface_install_pkgname),
                        context.getString(R.string.uvs_interface_install_code));
            }

            return ScenarioType.INSTALL_UVS_SERVICE;
        } else if (UvsPackageUtil.getInstance().needsUvsProxy() && uvsProxy.isNotInstalled()) {
            if (CarlinkManager.getInstance().isPendingRestart()) {
                CarLinkStatusReporter.reportInstall(context,
                        uvsProxy.getPackageName(),
                        context.getString(R.string.uvs_interface_install_pkgname),
                        context.getString(R.string.uvs_interface_install_code));
            }

            return ScenarioType.INSTALL_UVS_PROXY;
        }
        return ScenarioType.NONE;
    }

    public void reportUpdate(String pkgName, int versionCode, String action, String label) {
        if (CarlinkManager.getInstance().isPendingRestart()) {
            CarLinkStatusReporter.reportUpdate(context, pkgName, versionCode, action, label);
        }
    }

    private ScenarioType checkUpdate() {
        // No update is offered while car mode is running.
        if (CarlinkManager.getInstance().isCarModeRunning()) {
            return ScenarioType.NONE;
        }

        int latestVersion;

        // Walks the entries in array order, so the app (index 0) is checked first, and packages
        // that are not installed are skipped. A stored latest code above the installed versionCode
        // means an update: stored 105 against installed 104 yields one, equal codes do not.
        for (PackageChecker.PackageEntry item : packageInfos) {
            PackageInfo packageInfo = packageChecker.getInstalledPackageInfo(item.getPackageName());
            if (packageInfo == null) {
                continue;
            }

            if (item.getIndex() == 0) {
                latestVersion = preferences.getUpdateAppVersionCode();
                if (latestVersion > packageInfo.versionCode) {
                    reportUpdate(item.getPackageName(), latestVersion,
                            context.getString(R.string.uvs_interface_update_pkgname),
                            context.getString(R.string.uvs_interface_update_code));
                    return ScenarioType.UPDATE_UVS_APP;
                }
            } else {
                // Reached for indices 1 and 2. On an unsupported device the loop ends here with
                // NONE, and any remaining entries are not examined.
                if (!UvsPackageUtil.getInstance().isUvsSupported()) {
                    return ScenarioType.NONE;
                }

                if (item.getIndex() == 1) {
                    latestVersion = preferences.getUpdateServiceVersionCode();
                    // A DeviceUtil device check overrides the stored service version code with a
                    // fixed value.
                    if (DeviceUtil.isSamsungOreo()) {
                        latestVersion = 20002;
                    }

                    if (latestVersion > packageInfo.versionCode) {
                        reportUpdate(item.getPackageName(), latestVersion,
                                context.getString(R.string.uvs_interface_update_pkgname),
                                context.getString(R.string.uvs_interface_update_code));
                        return ScenarioType.UPDATE_UVS_SERVICE;
                    }
                } else if (item.getIndex() == 2) {
                    latestVersion = preferences.getUpdateProxyVersionCode();
                    if (latestVersion > packageInfo.versionCode) {
                        reportUpdate(item.getPackageName(), latestVersion,
                                context.getString(R.string.uvs_interface_update_pkgname),
                                context.getString(R.string.uvs_interface_update_code));
                        return ScenarioType.UPDATE_UVS_PROXY;
                    }
                }
            }
        }

        return ScenarioType.NONE;
    }

    private ScenarioType checkAccessibility() {
        // Both accessibility checks apply only from API 21. The restart check runs only after
        // isServiceEnabled has passed, and it returns ACCESSIBILITY_RESTART when isConnected is
        // false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return ScenarioType.NONE;
        }

        boolean enabled = TopActivityAccessibility.isServiceEnabled(context);

        if (enabled) {
            return ScenarioType.NONE;
        } else {
            return ScenarioType.ACCESSIBILITY;
        }
    }

    private ScenarioType checkAccessibilityRestart() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return ScenarioType.NONE;
        }

        boolean enabled = TopActivityAccessibility.isConnected();

        if (enabled) {
            return ScenarioType.NONE;
        } else {
            return ScenarioType.ACCESSIBILITY_RESTART;
        }
    }

    private ScenarioType checkOverlay() {
        // The overlay and write-settings grants are checked only from API 23; older releases skip
        // both.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return ScenarioType.NONE;
        }

        boolean ret = permissionChecker.canDrawOverlays();
        if (ret) {
            return ScenarioType.NONE;
        } else {
            return ScenarioType.OVERLAY;
        }
    }

    private ScenarioType checkWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return ScenarioType.NONE;
        }

        boolean ret = permissionChecker.canWriteSettings();
        if (ret) {
            return ScenarioType.NONE;
        } else {
            return ScenarioType.WRITE_SETTING;
        }
    }

    private ScenarioType checkPermissionSetting() {
        if (permissionChecker.allPermissionsGranted()) {
            return ScenarioType.NONE;
        }

        return ScenarioType.PERMISSION_SETTING;
    }

    private ScenarioType checkRemotePermission() {
        if (!UvsPackageUtil.getInstance().isUvsSupported()) {
            return ScenarioType.NONE;
        }

        // Both RECORD_AUDIO and WRITE_EXTERNAL_STORAGE must be granted to the UVS package itself,
        // not to this app; either one missing yields REMOTE_PERMISSION_SETTING.
        // RPermissionFragment opens the settings page for this same package.
        if (permissionChecker.isPermissionGranted(Manifest.permission.RECORD_AUDIO, UvsPackageUtil.getInstance().getUvsPackageName()) &&
                permissionChecker.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE, UvsPackageUtil.getInstance().getUvsPackageName())) {
            return ScenarioType.NONE;
        }

        return ScenarioType.REMOTE_PERMISSION_SETTING;
    }

    private ScenarioType checkMirroringAgreement() {
        if (!DeviceUtil.isQOrLater()) {
            return ScenarioType.NONE;
        }

        if (preferences.isMirroringAgreement()) {
            return ScenarioType.NONE;
        } else {
            return ScenarioType.MIRRORING_AGREEMENT;
        }
    }

    private ScenarioType checkMacInProp() {
        // A valid Bluetooth address saved in preferences counts as present; anything else,
        // including a missing value, yields HAS_MAC_IN_PROP.
        if (isMacInProp()) {
            return ScenarioType.NONE;
        } else {
            return ScenarioType.HAS_MAC_IN_PROP;
        }
    }

    private boolean isMacInProp() {
        String addr = preferences.getBtMac();

        if (BluetoothUtils.isValidAddress(addr)) {
            return true;
        }

        return false;
    }

    private ScenarioType checkHotspot() {
        // Once dismissed, the hotspot step is skipped for the rest of the process, whatever info
        // is stored.
        if (hotspotDismissed) {
            return ScenarioType.NONE;
        }

        HotspotManager hotspotManager = HotspotManager.getInstance();
        if (hotspotManager.hasValidInfo()) {
            return ScenarioType.NONE;
        } else {
            return ScenarioType.HOTSPOT_INFO;
        }
    }

    private ScenarioType checkKnoxAdmin() {
        // Uses the same detection as checkKnoxLicense; only the TouchMethod.Knox result requires
        // the admin receiver to be active.
        TouchMethodChecker.TouchMethod method = TouchMethodChecker.getInstance().detect(context);

        if (method == TouchMethodChecker.TouchMethod.Knox) {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName adminReceiver = new ComponentName(context, KnoxAdminReceiver.class);

            boolean admin = dpm.isAdminActive(adminReceiver);
            if (admin) {
                return ScenarioType.NONE;
            } else {
                return ScenarioType.KNOX_DEVICE_ADMIN;
            }
        }

        // Skip checking in Non-Knox devices
        return ScenarioType.NONE;
    }

    private ScenarioType checkKnoxLicense() {
        TouchMethodChecker.TouchMethod method = TouchMethodChecker.getInstance().detect(context);

        if (method != TouchMethodChecker.TouchMethod.Knox) {
            return ScenarioType.NONE;
        }

        boolean done = preferences.isKnoxLicenseActivation();
        if (done) {
            return ScenarioType.NONE;
        } else {
            return ScenarioType.KNOX_LICENSE_ACTIVATION;
        }
    }
}
