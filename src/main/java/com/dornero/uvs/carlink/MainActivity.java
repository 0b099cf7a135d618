package com.dornero.uvs.carlink;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.usb.UsbManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dornero.uvs.carlink.carmode.CarModeControl;
import com.dornero.uvs.carlink.dialog.ConfigurableDialog;
import com.dornero.uvs.carlink.dialog.HotkeyDialogFragment;
import com.dornero.uvs.carlink.dialog.HotspotInfoDialog;
import com.dornero.uvs.carlink.dialog.QuickMenuLocationDialog;
import com.dornero.uvs.carlink.dialog.ResetDialog;
import com.dornero.uvs.carlink.launcher.MenuItem;
import com.dornero.uvs.carlink.preference.CarlinkPreferences;
import com.dornero.uvs.carlink.scenario.CarLinkScenario;
import com.dornero.uvs.carlink.scenario.ScenarioHost;
import com.dornero.uvs.carlink.starter.ScenarioManager;
import com.dornero.uvs.carlink.starter.SettingCheckService;
import com.dornero.uvs.carlink.starter.StarterActivity;
import com.dornero.uvs.carlink.ui.apps.AppsFragment;
import com.dornero.uvs.carlink.ui.main.AlertFragment;
import com.dornero.uvs.carlink.ui.main.MainFavoritesFragment;
import com.dornero.uvs.carlink.ui.settings.SettingsListener;
import com.dornero.uvs.carlink.util.AnalyticsTracker;
import com.dornero.uvs.carlink.util.CallStateMonitor;
import com.dornero.uvs.carlink.util.SystemUiHelper;
import com.dornero.uvs.core.accessibility.AccessibilityHelper;
import com.dornero.uvs.core.accessibility.MirroringAgreementLG;
import com.dornero.uvs.core.accessibility.MirroringAgreementSamsung;
import com.dornero.uvs.core.accessibility.TopActivityAccessibility;
import com.dornero.uvs.core.api.ApiManager;
import com.dornero.uvs.core.debug.DebugService;
import com.dornero.uvs.core.log.CrashLogger;
import com.dornero.uvs.core.transport.UsbAoaManager;
import com.dornero.uvs.core.utils.DeviceUtil;
import com.dornero.uvs.core.utils.packages.UvsPackageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher screen for the car session. It decides on start-up whether to run at all, hosts the
 * favorites or apps-home screen, asks for screen capture on some models, and owns the exit
 * sequence. It is closed only through handleExitLauncher or finish, never by Back.
 */
public class MainActivity extends AppCompatActivity implements SettingsListener {

    public interface ScreenFragment {
    }

    final private int version = 1;
    MainApplication app;
    private Handler mHandler;
    /**
     * The fragment-showing methods check this state. They commit only while it is onResume.
     */
    LifecycleState lifecycleState = LifecycleState.onDestroy; // Assume onDestroy until proven otherwise
    private ScenarioManager starterSettings;
    private ArrayList<Integer> startFlags;
    private CarlinkPreferences preferences = null;
    private ScenarioHost scenario = null;
    private boolean exiting = false;
    private boolean skipMirroring = false;
    private boolean pendingUiCheck = false;
    private ScreenFragment currentFragment = null; // Track active fragment

    ViewGroup container = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CrashLogger.logInfo("ui-m_act", "= onCreate + : " + this);
        lifecycleState = LifecycleState.onResume; // activity is about to run which is the 'onResume' state

        app = (MainApplication) getApplication();

        UvsPackageUtil.getInstance().checkInstalled();

        // Message codes: 4 finishes the scenario, 5 runs the exit sequence, 6 shows dialog 4
        // (head-unit update), 7 shows dialog 5 (app update). Everything runs on the main looper.
        if (mHandler == null) {
            mHandler = new Handler(getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 4) {
                        CrashLogger.logVerbose("ui-m_act",
                                "= onResume FILTERED+ : " + this);
                        scenario.resumeScenario();
                    } else if (msg.what == 5) {
                        handleExitLauncher();
                    } else if (msg.what == 6) {
                        showDialog(4);
                    } else if (msg.what == 7) {
                        showDialog(5);
                    }
                }
            };
        }

        Intent intent = getIntent();
        // The exit is deferred rather than run at once, so the window, scenario and receiver exist
        // first. requestExit only posts message 5, so the exit runs after onCreate returns.
        boolean bExiting = false;

        if (intent != null) {
            CrashLogger.logVerbose("ui-m_act",
                    "intent : " + intent + " action : " + intent.getAction());

            // With no engine running there is nothing to tear down, so the activity just finishes.
            if (intent.getBooleanExtra("ExitLauncher", false)) {
                if (!CarlinkManager.getInstance().isCarModeRunning()) {
                    CrashLogger.logVerbose("ui-m_act",
                            "onCreate : EXTRA_EXIT_LAUNCHER isEngineStarted()  : false ");
                    finish();
                    return;
                }
                bExiting = true;
            } else if (intent.getAction() != null &&
                    intent.getAction().equals(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)) {
                // A false result from starting AOA is treated like an exit request.
                if (!handleUsbAccessory(intent)) {
                    if (!CarlinkManager.getInstance().isCarModeRunning()) {
                        CrashLogger.logVerbose("ui-m_act",
                                "onCreate : MSG_ID_AOA_ACCESSORY_ATTACHED isEngineStarted() false ");
                        finish();
                        return;
                    }
                    bExiting = true;
                }
            } else if (intent.getBooleanExtra("com.dornero.uvs.carlink.carmode.exit", false)) {
                // Car-mode exit is honoured only while no call is active.
                if (CallStateMonitor.getInstance().isCallIdle()) {
                    bExiting = true;
                }
            } else if(intent.getBooleanExtra("com.dornero.uvs.carlink.mainactivity.permission.deny.exit", false)) {
                // This path returns before scenario and preferences are assigned.
                // handleExitLauncher must keep its null checks on both for this caller.
                Log.i("ui-m_act", "CarLinkDefs.PERMISSION_DENY_EXIT!!!");
                stopService(new Intent(this, SettingCheckService.class));
                CarModeControl.getInstance().setCarMode(false);
                handleExitLauncher();
                return;
            }
        }

        // When Android Auto is available, the car dock is started instead and this launcher exits
        // or finishes.
        if (app.isAndroidAutoAvailable()) {
            launchCarDock();
            if (!CarlinkManager.getInstance().isCarModeRunning()) {
                CrashLogger.logVerbose("ui-m_act",
                        "onCreate : isAndroidAutoAvailable isEngineStarted() false ");
                finish();
                return;
            }
            bExiting = true;
        }

        startFlags = new ArrayList<>();
        // Flags are ordinals of ScenarioType. onResumeFragments passes these, while the start-up
        // check passes null.
        startFlags.add(ScenarioManager.ScenarioType.CARMODE_ENABLE.ordinal());
        starterSettings = new ScenarioManager(getApplication());
        // True means the activity has already finished, either on a car-mode mismatch or because
        // StarterActivity was launched.
        if (checkSkipCondition()) {
            CrashLogger.logVerbose("ui-m_act",
                    "onCreate : checkSkipCondition isEngineStarted() false ");
            finish();
            return;
        }

        final Window window = getWindow();
        // requestFeature must be called before setContentView; the platform rejects it once
        // content is set.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // Not focusable until the first resume. resetDecorView clears the flag there.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        setContentView(R.layout.activity_main);
        preferences = CarlinkPreferences.getInstance();

        // The scenario receives mHandler and can post the same message codes.
        scenario = new CarLinkScenario(this, preferences, mHandler);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dornero.uvs.carlink.mainactivity.exit");
        filter.addAction("com.dornero.uvs.carlink.carmode.exit");
        filter.addAction("com.dornero.uvs.carlink.show.hu.update.popup");
        filter.addAction("com.dornero.uvs.carlink.show.app.update.popup");
        // Registered only on the full start-up path and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mExitReceiver, filter);

        // Apply UI flags once at startup
        SystemUiHelper.applyUiFlags(getWindow().getDecorView());
        
        // Listen for system UI visibility changes
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // The system can drop immersive flags, for example when bars are swiped in. They
                // are re-applied each time that happens.
                if (!SystemUiHelper.hasImmersiveFlags(visibility)) {
                    // Flags were lost, re-apply them
                    SystemUiHelper.applyUiFlags(getWindow().getDecorView());
                }
            }
        });

        if (bExiting) {
            requestExit();
        }

        // requestMediaProjection sets the orientation lock, so a recreated activity does not
        // prompt again.
        if (canStartMirroring() && !CarlinkManager.getInstance().isOrientationLocked()) {
            CrashLogger.logAssert("ui-m_act", "mirroring Agreement ok!");
            if (DeviceUtil.isQOrLater()) {
                CrashLogger.logAssert("ui-m_act", "media projection work post!!!!");
                if (DeviceUtil.ManufacturerCheck.isSamsung()) {
                    TopActivityAccessibility.postWork(new MirroringAgreementSamsung());
                } else if (DeviceUtil.ManufacturerCheck.isLg()) {
                    TopActivityAccessibility.postWork(new MirroringAgreementLG());
                }
                // On Q and later, the manufacturer-specific consent helper is posted to the
                // accessibility service first. The capture prompt then follows 10 ms later.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestMediaProjection();
                    }
                }, 10);
            } else {
                requestMediaProjection();
            }
        }

        CrashLogger.logVerbose("ui-m_act", "= onCreate - : " + this);
    }

    private boolean canStartMirroring() {
        return (!skipMirroring && DeviceUtil.DeviceQuirks.isBlacklistedModel());
    }

    private boolean handleUsbAccessory(Intent intent) {
        AccessibilityHelper.init(this);
        return UsbAoaManager.getInstance().startAoa(intent);
    }

    private void startDefaultFragment() {
        CrashLogger.logAssert("ui-m_act", "call Ui");

        // Null preferences fall back to the favorites screen.
        if (preferences != null && preferences.isStartFullScreen()) {
            showAppsHomeFragment();
        } else {
            showMainFragment(1);
        }
    }

    public void showMainFragment(int mode) {
        CrashLogger.logAssert("ui-m_act", "startMainFragment" + mode);
        // Refuses to commit once state may be saved (onSaveInstanceState sets onPause) or after
        // onPause and onStop. The mode value only appears in the log.
        if (lifecycleState != LifecycleState.onResume) {
            CrashLogger.logDebug("ui-m_act",
                    "activity cycle is not running return");
            return;
        }
        MainFavoritesFragment fragment = MainFavoritesFragment.newInstance();
        // checkUiOperation relies on this field to know what is on screen. It is set before the
        // commit.
        currentFragment = fragment;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.main_container, fragment, "MainFragment");
        fragmentTransaction.commitNow();
    }

    public void showAppsHomeFragment() {
        CrashLogger.logAssert("ui-m_act", "showAppsHomeFragment");
        if (lifecycleState != LifecycleState.onResume) {
            CrashLogger.logDebug("ui-m_act",
                    "activity cycle is not running return");
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Any earlier apps dialog is removed in the same transaction, so only one exists under
        // this tag.
        Fragment prev = fm.findFragmentByTag("AppsDialogFragment");
        if (prev != null) {
            ft.remove(prev);
        }

        int mode = 6;

        AppsFragment fragment = AppsFragment.newInstance(mode, AppsFragment.AppsType.APPSHOME);
        currentFragment = fragment;
        // Clears the saved-state mark before show, as showResetDialog and others also do.
        this.onStateNotSaved();
        if (!fm.isStateSaved()) {
            fragment.show(ft, "AppsDialogFragment");
        }
    }

    private boolean checkSkipCondition() {
        // Only the type bits of uiMode are compared, for example UI_MODE_TYPE_CAR.
        int uiMode = getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_TYPE_MASK;

        CrashLogger.logNotice("UVSScenario",
                String.format("MainActivity is created with carmode:%s, uiMode:%d",
                        CarModeControl.getInstance().isCarModeActive(), uiMode));

        // The system is in car UI mode, but car mode is off and no accessory is attached. These
        // disagree, so the activity finishes.
        if (!UsbAoaManager.getInstance().isAttached() && !CarModeControl.getInstance().isCarModeActive() &&
                uiMode == Configuration.UI_MODE_TYPE_CAR) {
            CrashLogger.logError("UVSScenario", "mismatch between carmode and uimode. finish MainActivity");
            return true;
        }

        // A false return means StarterActivity was started and this activity is finishing.
        return !startStarterIfNeeded(null);
    }

    @Override
    protected void onStart() {
        CrashLogger.logInfo("ui-m_act", "= onStart + : " + this);
        super.onStart();

        scenario.addListeners();

        CrashLogger.logVerbose("ui-m_act", "= onStart - : " + this);
    }

    @Override
    protected void onRestart() {
        CrashLogger.logInfo("ui-m_act", "= onRestart + : " + this);
        super.onRestart();

        // The loader is updated only when the favorites list is non-empty. Null or empty leaves it
        // unchanged.
        reloadPendingItems();

        CrashLogger.logVerbose("ui-m_act", "= onRestart - : " + this);
    }

    private void reloadPendingItems() {
        FavoriteInfoManager appLoader = CarlinkManager.getInstance().getAppLoader();

        List<MenuItem> favorites = appLoader.getFavorites();

        if (favorites != null && favorites.size() > 0) {
            appLoader.setSpecialItems(favorites);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        CrashLogger.logVerbose("ui-m_act", "= onConfigurationChanged  " + this);
        super.onConfigurationChanged(newConfig);

        checkUiOperation();
    }

    public void dispatchScenarioEvent() {
        scenario.onManufacturerButtonClicked();
    }

    /**
     * Returns true when nothing is pending; the settings service is then stopped. Otherwise it
     * brings StarterActivity to the top, starts the service, finishes this activity and returns
     * false.
     */
    private boolean startStarterIfNeeded(ArrayList<Integer> flags) {
        if (starterSettings.hasNoScenario(flags)) {
            stopService(new Intent(this, SettingCheckService.class));
            return true;
        } else {
            Intent i = new Intent(this, StarterActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            startService(new Intent(this, SettingCheckService.class));
            finish();
            return false;
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    private void showAlertFragment() {
        AlertFragment fragment = AlertFragment.newInstance();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.main_container, fragment, "AlertFragment");
        fragmentTransaction.commitNow();
    }

    @Override
    protected void onResumeFragments() {
        CrashLogger.logInfo("ui-m_act", "= onResumeFragments + : " + this);
        // Set before super so fragments resumed by super may show screens.
        lifecycleState = LifecycleState.onResume;

        super.onResumeFragments();

        // Same Android Auto rule as onCreate, checked again on every resume.
        if (app != null && app.isAndroidAutoAvailable()) {
            launchCarDock();
            if (CarlinkManager.getInstance().isCarModeRunning()) {
                requestExit();
            } else {
                finish();
            }

            return;
        }

        // Sent on every resume that passes the Android Auto check, even while exiting.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dornero.uvs.carlink.mainactivity.resume"));

        if (exiting) {
            CrashLogger.logVerbose("ui-m_act",
                    "ignored onResumeFragments()!! because the launcher is exiting.");
            return;
        }

        // Removed before the check and re-sent after it, so at most one delayed message 4 is
        // pending and none is pending once the starter takes over.
        mHandler.removeMessages(4);

        if (!startStarterIfNeeded(startFlags)) {
            return;
        }

        mHandler.sendEmptyMessageDelayed(4, 10);

        resetDecorView();

        checkUiOperation();

        CrashLogger.logVerbose("ui-m_act", "= onResumeFragments - : " + this);
    }

    private void resetDecorView() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        SystemUiHelper.applyUiFlags(window.getDecorView());
    }

    @Override
    protected void onPause() {
        CrashLogger.logInfo("ui-m_act", "= onPause + : " + this);

        // Set before pauseScenario so any screen change it triggers is refused.
        lifecycleState = LifecycleState.onPause;
        scenario.pauseScenario();
        // A pending resumeScenario from the last resume must not fire while paused.
        mHandler.removeMessages(4);

        super.onPause();

        AnalyticsTracker.getInstance().trackScreen(String.format("%s-pause", "main"));
        CrashLogger.logVerbose("ui-m_act", "= onPause - : " + this);
    }

    @Override
    protected void onStop() {
        CrashLogger.logInfo("ui-m_act", "= onStop + : " + this);

        super.onStop();

        // Set after super.onStop returns.
        lifecycleState = LifecycleState.onStop;
        if (scenario != null) {
            scenario.removeListeners();
        }

        CrashLogger.logVerbose("ui-m_act", "= onStop - : " + this);
    }

    @Override
    protected void onDestroy() {
        lifecycleState = LifecycleState.onDestroy;

        CrashLogger.logInfo("ui-m_act", "= onDestroy + : " + this);

        super.onDestroy();

        mHandler.removeCallbacksAndMessages(null);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mExitReceiver);

        CrashLogger.logVerbose("ui-m_act", "= onDestroy - : " + this);
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed so the launcher stays in front while driving.
        CrashLogger.logVerbose("ui-m_act", "ignored back pressed");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes: 1 is StarterActivity and 99 is the screen-capture consent.
        switch (requestCode) {
            case 1: {
                if (resultCode == RESULT_OK) {
                    CrashLogger.logVerbose("ui-m_act",
                            "StarterActivity completed!!");
                }
                break;
            }

            case 99: {
                CrashLogger.logVerbose("ui-m_act",
                        "MediaProjectionRequest : result(" + resultCode + ")");

                if (resultCode == RESULT_OK) {
                    DisplayMetrics outMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
                    // The capture uses the default display's density, for example 320 dpi.
                    int density = outMetrics.densityDpi;

                    scenario.setSourceParams(resultCode, data, density);
                    CarlinkManager.getInstance().setAutoRotate(true);
                } else {
                    CarlinkManager.getInstance().setAutoRotate(false);
                    if (DeviceUtil.isQOrLater()) {
                        CrashLogger.logAssert("ui-m_act", "media projection work post!!!!");
                        if (DeviceUtil.ManufacturerCheck.isSamsung()) {
                            TopActivityAccessibility.postWork(new MirroringAgreementSamsung());
                        } else if (DeviceUtil.ManufacturerCheck.isLg()) {
                            TopActivityAccessibility.postWork(new MirroringAgreementLG());
                        }
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                requestMediaProjection();
                            }
                        }, 10);
                    } else {
                        requestMediaProjection();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        CrashLogger.logVerbose("ui-m_act", "= onNewIntent + : " + intent);

        if (intent != null) {
            // Same exit rule as onCreate. The AOA result is not used here, and the permission-deny
            // extra is not handled.
            if (intent.getBooleanExtra("ExitLauncher", false)) {
                if (!CarlinkManager.getInstance().isCarModeRunning()) {
                    finish();
                    return;
                }
                requestExit();
            } else if (intent.getAction() != null &&
                    intent.getAction().equals(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)) {
                handleUsbAccessory(intent);
            } else if (intent.getBooleanExtra("com.dornero.uvs.carlink.carmode.exit", false)) {
                onReceiveExitCarmode();
            }
        }

        // The next checkUiOperation will reset the current screen instead of creating the default
        // one.
        pendingUiCheck = true;
        CrashLogger.logVerbose("ui-m_act", "= onNewIntent -");
    }

    private void checkUiOperation() {
        CrashLogger.logVerbose("ui-m_act", "check UI Operation!!");
        // isInMultiWindowMode exists from API 24 (N). Multi-window always shows the alert screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
            CrashLogger.logAssert("ui-m_act", "on multiwindow mode!!");
            showAlertFragment();
        } else {
            if (pendingUiCheck) {
                // No screen has been shown yet. pendingUiCheck stays true, so the next check takes
                // this branch again.
                if (currentFragment == null) {
                    CrashLogger.logWarning("ui-m_act",
                            "checkUiOperation: mLaunchFragment is null call startDefaultFragmentByCondition()");
                    startDefaultFragment();
                    return;
                }

                // Full-screen preference: ensure apps home is shown and on its first page.
                if (preferences.isStartFullScreen()) {
                    // 전체화면 앱 표시
                    if (currentFragment instanceof AppsFragment) {
                        AppsFragment fragment = (AppsFragment) currentFragment;
                        if (fragment.isAppsHome()) {
                            fragment.goToFirstPage();
                        } else {
                            fragment.dismissSearchDialog();

                            if (!fragment.isAdded()) {
                                showAppsHomeFragment();
                            }                        }
                    } else {
                        showAppsHomeFragment();
                    }
                } else {
                    // 즐겨찾기 화면 표시
                    if (currentFragment instanceof MainFavoritesFragment) {
                        MainFavoritesFragment fragment = (MainFavoritesFragment) currentFragment;
                        if (fragment.isAdded()) {
                            fragment.scrollToStart();
                        }
                    } else if (currentFragment instanceof AppsFragment) {
                        AppsFragment fragment = (AppsFragment) currentFragment;
                        // The apps screen is closed before the favorites screen replaces it.
                        fragment.dismiss();
                        showMainFragment(4);
                    } else {
                        showMainFragment(5);
                    }
                }
                // Dialogs opened from the old screen are closed before the flag is cleared.
                removeDialogFragments();
                pendingUiCheck = false;
            } else {
                // Without a new intent, each configuration change or resume rebuilds the default
                // screen.
                startDefaultFragment();
            }
        }
    }

    @Override
    public void openPage(int page, Fragment targetFragment, int requestCode) {
        switch (page) {
            case 257:
                showHotspotInfoDialog(targetFragment, requestCode);
                break;

            case 258:
                showQuickMenuLocationDialog(targetFragment, requestCode);
                break;

            case 259:
                showHotkeyDialog(targetFragment, requestCode);
                break;

            case 260:
                showResetDialog(targetFragment, requestCode);
                break;

            default:
                break;
        }
    }

    private void dismissSettingsFragment() {
        if (currentFragment instanceof MainFavoritesFragment) {
            FragmentManager fm = ((MainFavoritesFragment) currentFragment).getChildFragmentManager();
            DialogFragment settingsFragment = (DialogFragment) fm.findFragmentByTag("SettingsMainFragment");
            if (settingsFragment != null) {
                settingsFragment.dismiss();
            }
        }
        dismissHotkeyDialogs();
    }

    private void removeDialogFragments() {
        dismissSettingsFragment();
        dismissFolderAndAppDialogs();
        dismissAddFavoriteFragment();
    }

    public void showExitConfirm() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("exit_confirm"));
    }

    public void showLowBatteryPopup() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("exit_lowbattery_popup"));
    }

    /**
     * Posted rather than called, so the exit runs after the current callback. Repeats are absorbed
     * by the exiting flag.
     */
    public void requestExit() {
        mHandler.sendEmptyMessage(5);
    }

    public void onReceiveExitCarmode() {
        CrashLogger.logAssert("ui-m_act", "onReceiveExitCarmode");
        if (CallStateMonitor.getInstance().isCallIdle()) {
            requestExit();
        }
    }

    public void handleExitLauncher() {
        CrashLogger.logAssert("ui-m_act", "handleExitLauncher");
        // The exiting flag makes the sequence run once per activity.
        if (exiting) {
            CrashLogger.logWarning("UVSScenario", "handleExitLauncher in progress");
            return;
        }

        app.release();
        stopService(new Intent(this, DebugService.class));

        // startProjection passes a zero result and null data to the scenario before exiting is
        // set.
        if (scenario != null) {
            startProjection();
        }
        exiting = true;
        if (mHandler != null) {
            mHandler.removeMessages(4);
        }
        if (scenario != null) {
            scenario.exitScenario();
        }
        if (preferences != null) {
            // Low battery value resets to 0 for the next session.
            preferences.setLowBatteryValue(0);
        }
        CarlinkManager.getInstance().resetHotkeys();
        ScenarioManager.setTutorialShown(false);
        showExitConfirm();
        showLowBatteryPopup();

        CallStateMonitor.getInstance().stopListening();

        // Finishes before the engine stops and the API instance is cleared.
        finishActivity();
        app.getEngineHolder().stopEngine();

        ApiManager.clearInstance();
    }

    private void launchCarDock() {
        // Targets the CAR_DOCK activity in com.google.android.gms in a new task. Any failure to
        // start it is ignored.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage("com.google.android.gms");
        intent.addCategory("android.intent.category.CAR_DOCK");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog ids: 3 exit, 4 head-unit update, 5 app update. Any other id is built by the
        // scenario.
        switch (id) {
            case 3:
                return createExitDialog();

            case 4:
                return createHuUpdateDialog();

            case 5:
                return createAppUpdateDialog();

            default:
                if (scenario != null) {
                    return scenario.createDialog(id);
                }
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case 3:
                bindExitButtons(dialog);
                break;

            case 4:
                bindHuUpdateButtons(dialog);
                // Both binders set a dismiss-only listener on update_popup_btn_yes.
                bindAppUpdateButtons(dialog);
                break;

            case 5:
                bindAppUpdateButtons(dialog);
                break;

            case 1:
                break;
        }

        // Every prepared dialog, including the three above, is also handed to the scenario.
        scenario.prepareDialog(id, dialog);
    }

    public void showStarterActivity() {
        CrashLogger.logVerbose("ui-m_act", "show StarterActivity");
        Intent intent = new Intent(this, StarterActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marks state as saved so no fragment commit is attempted after this point.
        lifecycleState = LifecycleState.onPause;
    }

    enum LifecycleState {
        onCreate, // Never actually set, but put here for formality
        onResume,
        onPause,
        onStop,
        onDestroy,

    }

    public void requestMediaProjection() {
        // createIntent is also called here for the log.
        CrashLogger.logFatal("ui-m_act",
                "requestMediaProjection : " + scenario.getSourceIntent());
        // Prompts only on listed models whose scenario has no capture intent yet. The orientation
        // lock is set before the prompt, and the answer returns as request 99.
        if (DeviceUtil.DeviceQuirks.isBlacklistedModel() && scenario.getSourceIntent() == null) {
            CarlinkManager.getInstance().setOrientationLocked(true);
            MediaProjectionManager projectionManager =
                    (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(projectionManager.createScreenCaptureIntent(),
                    99);
        }
    }

    public void startProjection() {
        scenario.setSourceParams(0, null, 0);
    }

    private Dialog createExitDialog() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Square dialog sized to the shorter side. For example, 1920x720 gives 720x720.
        int dialogSize = Math.min(dm.widthPixels, dm.heightPixels);
        ConfigurableDialog dialog =
                new ConfigurableDialog(this, R.layout.udialog_app_exit, R.id.udialog_app_exit_main,
                        dialogSize, dialogSize);
        // Not cancelable, so only the buttons close it.
        dialog.setCancelable(false);
        return dialog;
    }

    private void bindExitButtons(final Dialog alertDialog) {
        if (!(alertDialog instanceof ConfigurableDialog)) {
            return;
        }
        final ConfigurableDialog cfgDlg = (ConfigurableDialog) alertDialog;
        Button button = (Button) cfgDlg.findViewById(R.id.exit_popup_btn_no);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                cfgDlg.dismiss();
            }
        });
        cfgDlg.findViewById(R.id.exit_popup_btn_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                // The exit sequence runs before the dialog is dismissed.
                handleExitLauncher();
                cfgDlg.dismiss();
            }
        });
    }

    private Dialog createHuUpdateDialog() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int dialogSize = Math.min(dm.widthPixels, dm.heightPixels);
        ConfigurableDialog dialog =
                new ConfigurableDialog(this, R.layout.udialog_hu_update, R.id.udialog_hu_update_main,
                        dialogSize, dialogSize);
        dialog.setCancelable(false);
        return dialog;
    }

    private void bindHuUpdateButtons(final Dialog alertDialog) {
        if (!(alertDialog instanceof ConfigurableDialog)) {
            return;
        }
        final ConfigurableDialog cfgDlg = (ConfigurableDialog) alertDialog;
        cfgDlg.findViewById(R.id.update_popup_btn_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                cfgDlg.dismiss();
            }
        });
    }

    private Dialog createAppUpdateDialog() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int dialogSize = Math.min(dm.widthPixels, dm.heightPixels);
        ConfigurableDialog dialog =
                new ConfigurableDialog(this, R.layout.udialog_app_update, R.id.udialog_app_update_main,
                        dialogSize, dialogSize);
        dialog.setCancelable(false);
        return dialog;
    }

    private void bindAppUpdateButtons(final Dialog alertDialog) {
        if (!(alertDialog instanceof ConfigurableDialog)) {
            return;
        }
        final ConfigurableDialog cfgDlg = (ConfigurableDialog) alertDialog;
        cfgDlg.findViewById(R.id.update_popup_btn_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                cfgDlg.dismiss();
            }
        });
    }

    public ScenarioHost getScenario() {
        return scenario;
    }

    public boolean isScenarioActive() {
        if (scenario == null) {
            return false;
        } else {
            // Active only while the AOA link is connected and a scenario dialog is showing.
            return UsbAoaManager.getInstance().isConnected() && scenario.isDialogShowing();
        }
    }

    public void setMainFragmentEnabled(boolean enabled) {
        if (currentFragment instanceof MainFavoritesFragment) {
            ((MainFavoritesFragment) currentFragment).setExitButtonVisible(enabled);
        }
    }

    private void finishActivity() {
        finish();
    }

    /**
     * Each action is re-posted to mHandler, so handling runs on the main looper after the receive.
     * Unknown actions are ignored.
     */
    private BroadcastReceiver mExitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CrashLogger.logFatal("UVSScenario", "received message @ MainActivity : " + intent.toString());

            if ("com.dornero.uvs.carlink.mainactivity.exit".equals(intent.getAction())) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        CrashLogger.logWarning("UVSScenario",
                                "received LAUNCHER_EXIT message.");
                        mHandler.sendEmptyMessage(5);
                    }
                });
            } else if ("com.dornero.uvs.carlink.carmode.exit".equals(intent.getAction())) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        CrashLogger.logWarning("UVSScenario",
                                "received EXIT_CARMODE message.");
                        onReceiveExitCarmode();
                    }
                });
            } else if ("com.dornero.uvs.carlink.show.hu.update.popup".equals(intent.getAction())) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        CrashLogger.logWarning("UVSScenario",
                                "received SHOW_HU_UPDATE_POPUP message.");
                        mHandler.sendEmptyMessage(6);
                    }
                });
            } else if ("com.dornero.uvs.carlink.show.app.update.popup".equals(intent.getAction())) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        CrashLogger.logWarning("UVSScenario",
                                "received SHOW_APP_UPDATE_POPUP message.");
                        mHandler.sendEmptyMessage(7);
                    }
                });
            }
        }
    };

    private void showHotspotInfoDialog(Fragment targetFragment, int requestcode) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Any open instance under this tag is dismissed first, so only one is shown.
        Fragment prev = fm.findFragmentByTag("DialogHotspotInfo");
        if (prev != null) {
            ((DialogFragment) prev).dismiss();
        }
        DialogFragment dlg = HotspotInfoDialog.newInstance();
        if (targetFragment != null) {
            dlg.setTargetFragment(targetFragment, requestcode);
        }
        dlg.show(ft, "DialogHotspotInfo");
    }

    private void showResetDialog(Fragment targetFragment, int requestcode) {
        // The reset dialog is looked up and shown through the requesting fragment's manager.
        FragmentManager calledFragmentManager = targetFragment.getFragmentManager();

        calledFragmentManager.beginTransaction();

        Fragment prev = calledFragmentManager.findFragmentByTag("DialogReset");
        if (prev != null) {
            ((DialogFragment) prev).dismiss();
        }
        DialogFragment dlg = ResetDialog.newInstance();
        if (targetFragment != null) {
            dlg.setTargetFragment(targetFragment, requestcode);
        }
        onStateNotSaved();
        dlg.show(calledFragmentManager, "DialogReset");
    }

    private void showHotkeyDialog(Fragment targetFragment, int requestcode) {
        FragmentManager calledFragmentManager = targetFragment.getFragmentManager();
        FragmentTransaction ft = calledFragmentManager.beginTransaction();
        // The previous dialog is looked up in the target fragment's manager, and the new one is
        // shown through the target fragment's transaction.
        Fragment prev = calledFragmentManager.findFragmentByTag("DialogHotkey");
        if (prev != null) {
            ((DialogFragment) prev).dismiss();
        }
        DialogFragment dlg = HotkeyDialogFragment.newInstance();
        if (targetFragment != null) {
            dlg.setTargetFragment(targetFragment, requestcode);
        }
        onStateNotSaved();
        dlg.show(ft, "DialogHotkey");
    }

    private void showQuickMenuLocationDialog(Fragment targetFragment,
                                             int requestcode) {
        FragmentManager calledFragmentManager = targetFragment.getFragmentManager();
        FragmentTransaction ft = calledFragmentManager.beginTransaction();
        Fragment prev = calledFragmentManager.findFragmentByTag("DialogQuickMenuLocation");
        if (prev != null) {
            ((DialogFragment) prev).dismiss();
        }
        DialogFragment dlg = QuickMenuLocationDialog.newInstance();
        if (targetFragment != null) {
            dlg.setTargetFragment(targetFragment, requestcode);
        }
        onStateNotSaved();
        dlg.show(ft, "DialogQuickMenuLocation");
    }

    private void dismissHotkeyDialogs() {
        // These tags must match the ones used by the four show methods above.
        String[] hotkeyDialogTags = {"DialogHotspotInfo", "DialogQuickMenuLocation", "DialogHotkey", "DialogReset"};
        for (int i = 0; i < hotkeyDialogTags.length; i++) {
            Fragment prev = getSupportFragmentManager().findFragmentByTag(hotkeyDialogTags[i]);
            if (prev != null) {
                ((DialogFragment) prev).dismiss();
            }
        }
    }

    /**
     * These dialogs live in the favorites fragment's manager, so they are found only while it is
     * current.
     */
    private void dismissFolderAndAppDialogs() {
        if (currentFragment instanceof MainFavoritesFragment) {
            MainFavoritesFragment favFragment = (MainFavoritesFragment) currentFragment;
            if (favFragment != null) {
                DialogFragment prev = (DialogFragment) favFragment.getChildFragmentManager().findFragmentByTag("FolderDialog");
                if (prev != null) {
                    prev.dismiss();
                }
                Object prevApps = favFragment.getChildFragmentManager().findFragmentByTag("AppsDialogFragment");
                if (prevApps != null) {
                    ((DialogFragment) prevApps).dismiss();
                }
                Object prevAddApps = favFragment.getChildFragmentManager().findFragmentByTag("AddFavoriteAppsFragment");
                if (prevAddApps != null) {
                    ((DialogFragment) prevAddApps).dismiss();
                }
            }
        }
    }

    private void dismissAddFavoriteFragment() {
        // Also checked in the activity's manager, covering an add-favorite dialog opened from
        // there.
        Object prevApps = getSupportFragmentManager().findFragmentByTag("AddFavoriteAppsFragment");
        if (prevApps != null) {
            ((DialogFragment) prevApps).dismiss();
        }
    }

}
