/*
 * Keeps one active Scenario in step with the shared MseScreen and with car, screen and driving
 * state. create registers this object with five event sources and destroy removes them again after
 * calling stop, so create must run before destroy. Callbacks that arrive at any time cache their
 * values in fields and forward them to currentScenario when one exists. start builds a scenario
 * from those cached values, attaches it to the screen only if it is valid, and then hands its
 * video sink to the caller. stop tears the scenario down and clears currentScenario, so later
 * callbacks only update the cache.
 */
package com.dornero.uvs.core.mse;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dornero.uvs.carlink.engine.CarlinkEngine;
import com.dornero.uvs.core.CallStateListener;
import com.dornero.uvs.core.EngineStatus;
import com.dornero.uvs.core.ScenarioManager;
import com.dornero.uvs.core.ScreenConfig;
import com.dornero.uvs.core.SourceScreenManager;
import com.dornero.uvs.core.accessibility.AccessRecord;
import com.dornero.uvs.core.composition.ExtraInfo;
import com.dornero.uvs.core.composition.ScreenComposition;
import com.dornero.uvs.core.composition.WindowInfo;
import com.dornero.uvs.core.input.InputHandler;
import com.dornero.uvs.core.input.UVSInputManager;
import com.dornero.uvs.core.logging.Logger;
import com.dornero.uvs.core.mediashare.AudioShareState;
import com.dornero.uvs.core.mediashare.MediaShareManager;
import com.dornero.uvs.core.mediashare.codec.VideoSink;
import com.dornero.uvs.core.protocol.Connection;
import com.dornero.uvs.core.safedriving.RestrictionState;
import com.dornero.uvs.core.screen.ScreenInfo;
import com.dornero.uvs.core.screen.ScreenManager;

public class MseManager implements CarlinkEngine.Listener, ScenarioManager.ScenarioListener, ScreenConfig.ScreenConfigListener, ScreenComposition.RotationEventListener, ScreenManager.ScreenInfoListener, EngineStatus.EngineStatusListener {
    /**
     * Called at the end of every start, valid scenario or not, with the sink of the scenario just
     * created.
     */
    public interface StartListener {
        void onStart(AudioShareState source, Connection connection, VideoSink sink);
    }

    private MseScreen mseScreen;
    private InputHandler settings;
    private ScenarioManager scenarioManager;
    private Scenario currentScenario;
    private Context context;
    private ScenarioSelector selector;
    private CallStateListener screenHub;

    /**
     * The single MseScreen made here is also handed to the selector, so every scenario this
     * manager creates shares the same screen instance.
     */
    public MseManager(Context context, CallStateListener screenHub) {
        this.context = context;
        settings = UVSInputManager.getInstance();
        mseScreen = new MseScreen(context);
        selector = new ScenarioSelector(context, mseScreen, screenHub);
        this.screenHub = screenHub;
    }

    /**
     * Keeps scenarios for destroy, which dereferences it without a null check.
     */
    public void create(ScenarioManager scenarios) {
        Logger.verbose("mse-manager", "create");
        scenarioManager = scenarios;
        scenarioManager.addListener(this);
        SourceScreenManager.getInstance().getScreenConfig().addListener(this);
        CarlinkEngine.getInstance().setListener(this);
        EngineStatus.getInstance().addListener(this);
        screenHub.addListener(this);
    }

    // Message 1 applies arg1 as the screen state on the main thread.
    Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                applyScreenState(msg.arg1);
                break;
            }
        }
    };

    /**
     * Codecs are prepared before the scenario is chosen. Only a valid scenario is attached, given
     * the screen source and subscribed to screen-info changes, but the listener is always called.
     */
    public void start(AudioShareState source, Connection connection, StartListener listener) {
        Logger.verbose("mse-manager", "start");
        MediaShareManager.prepareCodecs(source);
        currentScenario = createScenario(source, connection);

        if (currentScenario.isValid()) {
            currentScenario.attach(mseScreen);
            mseScreen.setSource(currentScenario.getSource());
            ScreenManager.getInstance().setScreenInfoListener(this);
        }
        listener.onStart(source, connection, currentScenario.getVideoSink());
    }

    /**
     * Does nothing when no scenario is running. The screen-info listener is detached before the
     * scenario stops, and the screen listener is cleared before the screen is released.
     */
    public void stop() {
        Logger.verbose("mse-manager", "stop");
        if (currentScenario != null) {
            ScreenManager.getInstance().setScreenInfoListener(null);
            currentScenario.stop();
            mseScreen.setListener(null);
            mseScreen.release();
            currentScenario = null;
        }
    }

    /**
     * Stops any running scenario first, then undoes each registration made in create.
     */
    public void destroy() {
        Logger.verbose("mse-manager", "destroy");
        stop();
        screenHub.removeListener(this);
        EngineStatus.getInstance().removeListener(this);
        CarlinkEngine.getInstance().removeListener();
        SourceScreenManager.getInstance().getScreenConfig().removeListener(this);
        scenarioManager.removeListener(this);
    }

    /**
     * The refreshing flag reaches EngineStatus even with no scenario, and the scenario is
     * refreshed whether on is true or false.
     */
    public void refresh(boolean on) {
        EngineStatus.getInstance().setRefreshing(on);
        if (currentScenario != null) {
            currentScenario.refresh();
        }
    }

    @Override
    public void onScreenComposition(ExtraInfo dump, AccessRecord status) {
        Logger.verbose("mse-manager", "onScreenCompositionChanged : " + dump);
        // Only the window at index 0 sets the top package. The value is cached even without a
        // scenario, so createScenario can pass it to the next one.
        WindowInfo window = dump.getWindows().getWindow(0);
        topPackage = window.getPackageName();
        String title = window.getTitle();
        if (currentScenario != null) {
            currentScenario.setTopPackage(topPackage);
        }
    }

    /**
     * Also reached from uiHandler message 1, which runs it on the main thread.
     */
    public void applyScreenState(int state) {
        mseScreen.setState(state);
    }

    /**
     * Stays -1 until the first onLockValueChanged delivers a value.
     */
    private int screenLockState = -1;
    private boolean safeDriving = false;
    private boolean pendingFlag = false;
    private String topPackage = null;
    private boolean pendingStart = false;

    @Override
    public void onConfigChanged(int orientation, int width, int height) {
    }

    @Override
    public void onLockChanged(int state) {
        // Only logs; the lock value used by scenarios comes from onLockValueChanged.
        Logger.verbose("mse-manager", "onUVSScreenLockChanged : not used. " + state);
    }

    @Override
    public void onLockValueChanged(int state) {
        Logger.verbose("mse-manager", "onScreenLockStateChangedNew : " + state);
        screenLockState = state;
        if (currentScenario != null) {
            currentScenario.setLock(screenLockState);
        }
    }

    @Override
    public void onDriveStateChanged(boolean car) {
    }

    /**
     * The flag is cached first, so a scenario created later gets it through createScenario.
     */
    public void onSafeDrivingChanged(boolean on) {
        Logger.verbose("mse-manager", "onSafeDrivingStateChanged : " + on);
        safeDriving = on;
        if (currentScenario != null) {
            currentScenario.setSafeDriving(safeDriving);
        }
    }

    @Override
    public void onNotifyCode(int codeType, String packageName, String notiKey) {
        if (currentScenario != null) {
            currentScenario.notifyCode(codeType);
        }
    }

    @Override
    public void onRestrictionChanged(RestrictionState state) {
        if (currentScenario != null) {
            currentScenario.handleRestriction(state);
        }
    }

    @Override
    public void onNightModeChanged(boolean on) {
        // A night mode change triggers a refresh rather than passing the flag to the scenario.
        if (currentScenario != null) {
            currentScenario.refresh();
        }
    }

    @Override
    public void onVideoDetachChanged(boolean on) {
        // Like night mode, a video detach change only refreshes the scenario.
        if (currentScenario != null) {
            currentScenario.refresh();
        }
    }

    /**
     * Stays 0 until the first screen-info callback.
     */
    int screenOrientation = 0;

    @Override
    public void onScreenInfoChanged(ScreenInfo info) {
        Logger.verbose("mse-manager", "onScreenInfoChanged : " + info);
        screenOrientation = info.getOrientation();
        if (currentScenario != null) {
            currentScenario.setOrientation(screenOrientation);
        }
        // The screen is updated even when no scenario is running.
        mseScreen.updateScreenInfo(info);
    }

    private Scenario createScenario(AudioShareState source, Connection connection) {
        Logger.verbose("mse-manager", "startScenario : org=" + screenOrientation + ", top=" + topPackage + ", lock=" + screenLockState);
        // The selector decides the scenario type. Every cached value is then copied in, so the new
        // scenario starts with state that arrived before it existed.
        Scenario mse = selector.selectScenario(source, connection.getSinkInfo());
        mse.setOrientation(screenOrientation);
        mse.setTopPackage(topPackage);
        mse.setLock(screenLockState);
        mse.setSafeDriving(safeDriving);
        mse.setPendingFlag(pendingFlag);
        mse.setSinkInfo(connection.getSinkInfo());

        // The scenario is started here only when pendingStart is set; otherwise starting it is
        // left to other code.
        if (pendingStart) {
            mse.start();
        }
        return mse;
    }
}
