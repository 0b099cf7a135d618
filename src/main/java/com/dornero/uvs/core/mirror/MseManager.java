/*
 * Keeps the latest phone state from several listeners (top package, orientation, lock mode,
 * safe-driving and call flag) and pushes each change into the active MirrorScenario, while a
 * MirrorManager does the mirroring itself. create registers this object with the drive scenario
 * source, orientation config, hotspot state, engine status and host, and destroy calls stop and
 * then undoes those registrations. start builds a scenario through MseSelector, seeds it with the
 * cached state, and wires it to the MirrorManager only when the scenario is visible. Each event is
 * cached even when no scenario exists, so a scenario created later starts from the latest values.
 */
package com.dornero.uvs.core.mirror;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dornero.uvs.carlink.engine.HotspotState;
import com.dornero.uvs.core.CallEventListener;
import com.dornero.uvs.core.DriveScenarioManager;
import com.dornero.uvs.core.EngineStatus;
import com.dornero.uvs.core.SourceScreenConfig;
import com.dornero.uvs.core.SourceScreenManager;
import com.dornero.uvs.core.accessibility.AccessibilityRecord;
import com.dornero.uvs.core.analyzer.LayoutAnalyzer;
import com.dornero.uvs.core.analyzer.LayoutState;
import com.dornero.uvs.core.analyzer.WindowInfo;
import com.dornero.uvs.core.connection.DisplayTarget;
import com.dornero.uvs.core.display.HidDevice;
import com.dornero.uvs.core.display.UVSInputManager;
import com.dornero.uvs.core.log.CrashLogger;
import com.dornero.uvs.core.mediashare.MediaShareInfo;
import com.dornero.uvs.core.mediashare.MediaShareManager;
import com.dornero.uvs.core.mediashare.videoencoder.FrameProcessor;
import com.dornero.uvs.core.safedriving.BlockState;
import com.dornero.uvs.core.display2.ScreenInfo;
import com.dornero.uvs.core.display2.ScreenMonitor;

public class MseManager implements
        HotspotState.StateListener,
        DriveScenarioManager.ScenarioListener,
        SourceScreenConfig.OrientationListener,
        LayoutAnalyzer.ResultListener,
        ScreenMonitor.Listener,
        EngineStatus.StatusListener
{
    private MirrorManager mirrorManager;
    private MirrorScenario scenario;
    private MseSelector scenarioFactory;

    // applies the page mode carried in arg1 on the main thread
    Handler pageModeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                MseManager.this.applyPageMode(message.arg1);
            }
        }
    };

    private String topPackage = null;
    private boolean autoStart = false;
    /**
     * Holds -1 until the first onLockModeChanged; the value seeds each new scenario's lock state.
     */
    private int screenLock = -1;
    private boolean safeDriving = false;
    private boolean callActive = false;

    private DriveScenarioManager source;
    private Context context;
    private HidDevice hidDevice;
    private CallEventListener host;

    /**
     * Updated from ScreenInfo in onScreenInfoChanged and copied into each new scenario.
     */
    int orientation = 0;

    public MseManager(Context context, CallEventListener host) {
        this.context = context;
        this.hidDevice = UVSInputManager.getInstance();
        this.mirrorManager = new MirrorManager(context);
        // The selector and this manager share one MirrorManager, so any scenario the selector
        // picks drives the same mirror.
        this.scenarioFactory = new MseSelector(context, mirrorManager, host);
        this.host = host;
    }

    public void create(DriveScenarioManager source) {
        CrashLogger.logVerbose("mse-manager", "create");
        this.source = source;
        // Each registration here has a matching removal in destroy.
        this.source.addListener(this);
        SourceScreenManager.getInstance().getSourceScreenConfig().addListener(this);
        HotspotState.getInstance().setListener(this);
        EngineStatus.getInstance().addListener(this);
        this.host.onResultListenerAdded(this);
    }

    public void start(MediaShareInfo mediaShare, DisplayTarget target, StartListener listener) {
        CrashLogger.logVerbose("mse-manager", "start");
        // Codecs are prepared before the scenario is chosen.
        MediaShareManager.prepareCodecs(mediaShare);

        this.scenario = createScenario(mediaShare, target);

        // Only a visible scenario gets the MirrorManager as its listener, gets its presentation
        // callback installed, and receives screen monitor updates.
        if (scenario.isVisible()) {
            this.scenario.setListener(mirrorManager);
            this.mirrorManager.setCallback(scenario.getPresentationCallback());
            ScreenMonitor.getInstance().setListener(this);
        }

        // Called synchronously on every start, whether or not the scenario is visible, with
        // whatever FrameProcessor the scenario returns.
        listener.onStarted(mediaShare, target, scenario.getListener());
    }

    public void stop() {
        CrashLogger.logVerbose("mse-manager", "stop");
        // Does nothing before start or after an earlier stop; the screen monitor is detached
        // before the scenario is refreshed and the mirror stopped.
        if (this.scenario != null) {
            ScreenMonitor.getInstance().setListener(null);
            this.scenario.refresh();
            this.mirrorManager.setCallback(null);
            this.mirrorManager.stop();
            this.scenario = null;
        }
    }

    public void destroy() {
        CrashLogger.logVerbose("mse-manager", "destroy");
        // stop runs first, so the scenario and mirror are shut down before the listeners that feed
        // them are removed.
        stop();
        this.host.onResultListenerRemoved(this);
        EngineStatus.getInstance().removeListener(this);
        HotspotState.getInstance().clearListener();
        SourceScreenManager.getInstance().getSourceScreenConfig().removeListener(this);
        this.source.removeListener(this);
    }

    public void setProjectionEnabled(boolean enabled) {
        // The engine's ready flag is set even without a scenario; a running scenario then
        // re-evaluates its state.
        EngineStatus.getInstance().setReady(enabled);

        if (this.scenario != null) {
            this.scenario.updateState();
        }
    }

    @Override
    public void onResult(LayoutState layout, AccessibilityRecord windows) {
        CrashLogger.logVerbose("mse-manager", "onScreenCompositionChanged : " + layout);

        // The application at index 0 of the layout is taken as the top package, which is cached
        // and forwarded.
        WindowInfo top = layout.getLayout().getApplication(0);
        String current = top.getPackageName();
        top.getProcessName();

        this.topPackage = current;

        if (this.scenario != null) {
            this.scenario.setTopPackage(this.topPackage);
        }
    }

    public void applyPageMode(int secondaryMode) {
        this.mirrorManager.setSecondaryMode(secondaryMode);
    }

    @Override
    public void onScreenChanged(int id, int orientation, int width) {
    }

    @Override
    public void onLockStateChanged(int state) {
        // This lock callback is only logged; the lock value that scenarios use comes from
        // onLockModeChanged.
        CrashLogger.logVerbose("mse-manager", "onUVSScreenLockChanged : not used. " + state);
    }

    @Override
    public void onLockModeChanged(int mode) {
        CrashLogger.logVerbose("mse-manager", "onScreenLockStateChangedNew : " + mode);
        this.screenLock = mode;

        if (this.scenario != null) {
            this.scenario.setLockState(this.screenLock);
        }
    }


    @Override
    public void onStateChanged(boolean enabled) {
        CrashLogger.logVerbose("mse-manager", "onSafeDrivingStateChanged : " + enabled);

        // Cached even with no scenario, so createScenario can seed the next scenario with it.
        this.safeDriving = enabled;

        if (this.scenario != null) {
            this.scenario.setSafeDriving(this.safeDriving);
        }
    }

    @Override
    public void onLockedChanged(boolean enabled) {
        // The event's value is not used; the scenario re-reads state through updateState.
        if (this.scenario != null) {
            this.scenario.updateState();
        }
    }

    @Override
    public void onActiveChanged(boolean enabled) {
        if (this.scenario != null) {
            this.scenario.updateState();
        }
    }


    @Override
    public void onDriveChanged(boolean enabled) {

    }

    @Override
    public void onInfoChanged(int tickCount, String BSSID, String SSID) {
        if (this.scenario != null) {
            // The tick count from this info event is passed to the scenario as its mode.
            this.scenario.setMode(tickCount);
        }
    }


    @Override
    public void onScenarioResult(BlockState state) {
        if (this.scenario != null) {
            this.scenario.setScreenState(state);
        }
    }


    @Override
    public void onScreenInfoChanged(ScreenInfo displayInfo) {
        CrashLogger.logVerbose("mse-manager", "onScreenInfoChanged : " + displayInfo);

        this.orientation = displayInfo.getOrientation();

        if (this.scenario != null) {
            this.scenario.setOrientation(this.orientation);
        }

        // The ScreenInfo always reaches the MirrorManager, even with no scenario, because
        // MirrorManager.start requires a stored ScreenInfo.
        this.mirrorManager.setDisplayInfo(displayInfo);
    }


    private MirrorScenario createScenario(MediaShareInfo mediaShare, DisplayTarget target) {
        CrashLogger.logVerbose("mse-manager", "startScenario : org=" + this.orientation + ", top=" + this.topPackage + ", lock=" + this.screenLock);

        // The selector chooses by media share and sink info, and the scenario is then seeded with
        // every cached value so it does not wait for the next event.
        final MirrorScenario scenario = scenarioFactory.select(mediaShare, target.getSinkInfo());

        scenario.setOrientation(this.orientation);
        scenario.setTopPackage(this.topPackage);
        scenario.setLockState(this.screenLock);
        scenario.setSafeDriving(this.safeDriving);
        scenario.setCallActive(this.callActive);
        scenario.setSettings(target.getSinkInfo());

        if (this.autoStart) {
            scenario.markStopped();
        }

        return scenario;
    }

    /**
     * Receives the chosen scenario's FrameProcessor after start.
     */
    public interface StartListener {
        void onStarted(MediaShareInfo mediaShare, DisplayTarget target, FrameProcessor entity);
    }
}
