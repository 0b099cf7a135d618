package com.dornero.uvs.carlink;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.dornero.uvs.carlink.carmode.CarModeControl;
import com.dornero.uvs.carlink.preference.CarlinkPreferences;
import com.dornero.uvs.carlink.util.AnalyticsTracker;
import com.dornero.uvs.carlink.util.CallStateMonitor;
import com.dornero.uvs.carlink.util.CrashReporter;
import com.dornero.uvs.core.StatePublisher;
import com.dornero.uvs.core.UVSEngineV1;
import com.dornero.uvs.core.api.ApiManager;
import com.dornero.uvs.core.debug.DebugState;
import com.dornero.uvs.core.display2.ScreenMonitor;
import com.dornero.uvs.core.transport.UsbAoaManager;
import com.dornero.uvs.core.utils.UVSEngineControl;
import com.dornero.uvs.core.wifi.HotspotManager;
import com.dornero.uvs.core.wifi.HotspotStateManager;

/**
 * The application: sets up the process-wide singletons once, holds the control of the engine
 * service and the last configuration, and tells whether the engine side is initialized.
 */
public class MainApplication extends Application {
    /**
     * Binds and controls the engine service; the scenario and the exit path use it.
     */
    public static UVSEngineControl engine;
    /**
     * The configuration last seen by the favorites screen, which updates it on each change.
     */
    public static Configuration lastConfiguration;

    private Tracker tracker;
    private boolean ready = false;
    /**
     * Car mode was already on before this app started, so the app leaves it on when it stops.
     */
    private boolean carModeLocked = false;

    @Override
    public void onCreate() {
        super.onCreate();
        lastConfiguration = new Configuration(getResources().getConfiguration());

        StatePublisher.createInstance(getMainLooper());
        CarlinkPreferences.init(this);
        CrashReporter.init(this);
        AnalyticsTracker.init(this);
        CallStateMonitor.init(this);
        CarModeControl.getInstance().init(this);
        ScreenMonitor.getInstance().setContext(this);
        ScreenMonitor.getInstance().onConfigChanged(getResources().getConfiguration());
        DebugState.getInstance().setContext(this);
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        carModeLocked = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;

        HotspotStateManager.getInstance().attach(this);
        HotspotManager.getInstance().init(this);
        UsbAoaManager.getInstance().init(this);

        engine = new UVSEngineControl(this, UVSEngineV1.class.getName());
        CarlinkManager.getInstance().init(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ScreenMonitor.getInstance().onConfigChanged(newConfig);
    }

    /**
     * Called by the engine service when it is created; from then on the application is ready.
     */
    public void initialize() {
        ApiManager.getInstance(this);
        ready = true;
    }

    /**
     * Called when the launcher exits: pending API requests are dropped and the application is no
     * longer ready.
     */
    public void release() {
        if (ready) {
            getApiManager().cancel();
        }
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public ApiManager getApiManager() {
        return ApiManager.getInstance(this);
    }

    public UVSEngineControl getEngineHolder() {
        return engine;
    }

    /**
     * The app holds no Analytics property id, so hits carry none and Analytics drops them.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker("");
        }
        return tracker;
    }

    /**
     * True when Google's car dock (Android Auto) can be started, as MainActivity.launchCarDock
     * starts it.
     */
    public boolean isAndroidAutoAvailable() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage("com.google.android.gms");
        intent.addCategory(Intent.CATEGORY_CAR_DOCK);
        return getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    public boolean isCarModeLocked() {
        return carModeLocked;
    }
}
