/*
 * Drives the hotspot through a state machine and publishes results as HotspotInfo. Raw on/off
 * reports from WiFiHotspotReceiver pass through a DelayedApSetter with a 1000 ms debounce and
 * return as machine events. Outcomes posted from other threads through postUiState and postResult
 * are moved onto the main looper by uiHandler before they reach the machine. StateMachine forwards
 * every event to the current State and owns a timer Handler whose messages become onRetry,
 * onDisconnect or onToggle(true). init must run once, before any event, because it sets up the
 * context, preferences, delayer, receiver and controller that the states use.
 */
package com.dornero.uvs.core.wifi;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.dornero.uvs.carlink.MainApplication;
import com.dornero.uvs.carlink.preference.PreferenceStore;
import com.dornero.uvs.core.accessibility.TopActivityAccessibility;
import com.dornero.uvs.core.utils.AndroidVersions;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns the hotspot state machine and publishes hotspot information as
 * {@link HotspotInfo} snapshots.
 */
public class HotspotStateManager implements WiFiHotspotReceiver.HotspotListener, DelayedApSetter.StateListener {

    private WiFiHotspotReceiver hotspotReceiver;
    private PreferenceStore preferences;
    DelayedApSetter hotspotDelayer;
    WifiApController apController = null;
    private Context context = null;
    private BroadcastReceiver actionReceiver = new ActionReceiver(this);

    /**
     * Static, with -1 meaning no code is recorded; once set, postResult copies it into the
     * result's control port.
     */
    private static int lastErrorCode = -1;

    /**
     * Bound to the main looper, so events from postUiState and postResult run on the main thread
     * in the order posted. Message 1 carries the open outcome in arg1; message 2 carries a
     * HotspotInfo in obj.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                boolean hotspotStarted = msg.arg1 == 1;
                if (hotspotStarted) {
                    machine.onReady();
                } else {
                    machine.onApFailed();
                }
            } else if (msg.what == 2) {
                machine.onResult((HotspotInfo) msg.obj);
            }
        }
    };
    /**
     * Created when the class loads, so the main-looper Handler, the machine and every state are
     * built at that point.
     */
    private static HotspotStateManager INSTANCE = new HotspotStateManager();

    public static HotspotStateManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts true; consumePendingFlag returns the current value and resets it to true.
     */
    private AtomicBoolean pending = new AtomicBoolean(true);
    StateMachine machine = new StateMachine();
    private State idleState = new IdleState(this);
    State openingState = new OpeningState(this);
    State waitingState = new WaitingState(this);
    State manualStartState = new ManualStartState(this);
    State timedState = new TimedState(this);
    State connectedState = new ConnectedState(this);
    State disconnectState = new DisconnectState(this);

    /**
     * Wires the hotspot receiver, delayed setter and manual-start broadcast
     * bridge, then starts the state machine.
     */
    public void init(Context context) {
        this.context = context;
        this.preferences = PreferenceStore.getInstance();
        // The delayer exists before the receiver is registered because onHotspotStateChanged uses
        // it as soon as reports arrive.
        this.hotspotDelayer = new DelayedApSetter(this);
        hotspotDelayer.setDelay(1000);
        this.hotspotReceiver = new WiFiHotspotReceiver(context, this);
        this.hotspotReceiver.register();
        // start creates the timer Handler on this thread's looper and enters idleState;
        // apController is still null at this moment.
        machine.start();

        apController = new WifiApController(context);

        // Local broadcasts stay inside the app process; broadcastManualResult and broadcastRefresh
        // send these same three action strings.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("onSuccessManualApControl");
        intentFilter.addAction("onFailManualApControl");
        intentFilter.addAction("onRefreshHotspotInfo");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this.context).registerReceiver(actionReceiver, intentFilter);
    }

    /**
     * Forwards the result of a user-driven hotspot action to the local broadcast
     * bridge that {@link #init(Context)} registered.
     */
    public static void broadcastManualResult(Context context, boolean success) {
        Intent intent;
        if (success) {
            intent = new Intent("onSuccessManualApControl");
        } else {
            intent = new Intent("onFailManualApControl");
        }

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Broadcasts a request to refresh the hotspot information.
     */
    public static void broadcastRefresh(Context context) {
        Intent intent = new Intent("onRefreshHotspotInfo");

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onHotspotStateChanged(boolean isEnabled) {
        hotspotDelayer.scheduleState(isEnabled);
    }

    @Override
    public void onStateChanged(boolean isEnabled) {
        // A debounced on report is dispatched as onTimeout and an off report as onConnected, so
        // states react to the hotspot through those two events.
        if (isEnabled) {
            machine.onTimeout();
        } else {
            machine.onConnected();
        }
    }

    /**
     * Posts a hotspot outcome to the Handler.
     *
     * @param isOpened Identifies whether hotspot was opened successfully or not.
     */
    public void postUiState(boolean isOpened) {

        Message message = uiHandler.obtainMessage(1, isOpened ? 1 : 0, 0);
        uiHandler.sendMessage(message);
    }

    /**
     * Synchronized on the instance, while the field it writes is static.
     */
    public synchronized void setErrorCode(int errorCode) {
        lastErrorCode = errorCode;
    }

    private void applyStoredResult(HotspotInfo hotspotInfo) {
        if (lastErrorCode != -1) {
            hotspotInfo.setControlPort(lastErrorCode);
        }
    }

    public void startMachine() {
        machine.refreshHotspot();
    }

    /**
     * Posts a hotspot result to the Handler.
     *
     * @param hotspotInfo Final result.
     */
    public void postResult(HotspotInfo hotspotInfo) {
        applyStoredResult(hotspotInfo);
        Message message = uiHandler.obtainMessage(2, hotspotInfo);
        uiHandler.sendMessage(message);
    }

    void saveHotspotConfig(HotspotInfo hotspotInfo) {
        // Compared as JSON strings so an identical config is not written again; TextUtils.equals
        // also treats two nulls as equal.
        String newConfig = HotspotInfo.toJson(hotspotInfo);
        String lastConfig = preferences.getSavedConfig();
        if (!TextUtils.equals(newConfig, lastConfig)) {
            preferences.saveConfig(newConfig);
        }
    }

    final void applyPending() {
        preferences.commit();
    }

    private HotspotInfo loadSavedConfig() {
        String savedConfig = preferences.getSavedConfig();
        // An empty or missing value and JSON that fromJson rejects with IllegalArgumentException
        // both yield null, so a corrupt save is handled like no save.
        if (!TextUtils.isEmpty(savedConfig)) {
            try {
                return HotspotInfo.fromJson(savedConfig);
            } catch (IllegalArgumentException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    private HotspotInfo currentConfig() {
        // From Oreo on the stored JSON is the source; below Oreo the live configuration is read by
        // reflection, and getApConfig returns an object even when that read fails.
        return AndroidVersions.isOreoOrLater() ? loadSavedConfig() : apController.getApConfig();
    }

    public boolean hasConfig() {
        // Below Oreo a config is always assumed; from Oreo on it requires a saved config that
        // parses.
        return !AndroidVersions.isOreoOrLater() || loadSavedConfig() != null;
    }

    /**
     * Publishes the current hotspot configuration, or hands the work to the
     * accessibility service when it is not available.
     */
    final void refreshState() {
        HotspotInfo info = currentConfig();
        // On Android Q or later, on devices matched by the manufacturer check, the config is
        // ignored: pending is cleared and the work goes to the accessibility service.
        if (AndroidVersions.isQOrLater() && AndroidVersions.manufacturer.isSamsungDevice()) {
            setPending(false);
            showAccessibilityPrompt(true);
        } else {
            if (info != null) {
                postResult(info);
            } else {
                // Below Oreo info comes from getApConfig, which never returns null, so this branch
                // only acts on Oreo or later when no usable saved config exists.
                if (AndroidVersions.isOreoOrLater()) {
                    setPending(false);
                    showAccessibilityPrompt(true);
                }
            }
        }
    }

    public boolean consumePendingFlag() {
        // Example on Oreo or later: after setPending(false), the first call returns false and the
        // next returns true. Below Oreo it always returns true and leaves the flag alone.
        return AndroidVersions.isOreoOrLater() ? pending.getAndSet(true) : true;
    }

    public void setPending(boolean isPending) {
        pending.set(isPending);
    }

    /**
     * Marks the pending flag and, when the application is ready, moves the
     * machine to the disconnect state.
     */
    public void beginSession() {
        setPending(true);
        // context is null until init, so this must run after it; the flag is set either way, but
        // the move to disconnectState needs the application to report ready.
        if (((MainApplication) context.getApplicationContext()).isReady()) {
            machine.setState(disconnectState);
        }
    }

    private void showAccessibilityPrompt(boolean s) {
        if (AndroidVersions.isQOrLater() && AndroidVersions.manufacturer.isSamsungDevice()) {
            TopActivityAccessibility.postWork(new OreoHotspotController(1));
        } else {
            TopActivityAccessibility.postWork(new OreoHotspotController(2));
        }
    }

    @TargetApi(19)
    final void onManualSuccess() {
        setPending(true);
    }

    @TargetApi(19)
    void onManualFail(String errorCode) {
        // Pending is cleared before the current state sees onToggle(false), so a state that reads
        // the flag during that call sees false.
        setPending(false);
        machine.onToggle(false);
    }

    final void onRefresh() {
        machine.onStart();
    }

	//==============================================================================================
	// Hotspot state machine.
	//==============================================================================================
	interface State {
        void onStop();

        void onStart();

        void onToggle(boolean isActive);

        void onDisconnect();

        void onConnected();

        void onReady();

        void onTimeout();

        void onApFailed();

        void onEnter();

        void onResult(HotspotInfo hotspotInfo);

        void onRetry();
    }

    /**
     * Every event is ignored except onApFailed, so a state overrides only the events it reacts to;
     * onEnter is left to each state.
     */
    abstract class BaseState implements State {
        @Override
        public void onStart() {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onToggle(boolean isActive) {

        }
        @Override
        public void onReady() {

        }
        @Override
        public void onApFailed() {
            // If stopping the AP reports failure, the stop is handed to the accessibility service
            // with code 0.
            boolean isStopped = apController.setApEnabled(false);
            if (!isStopped) {
                TopActivityAccessibility.postWork(new OreoHotspotController(0));
            }
        }

        @Override
        public void onTimeout() {

        }

        @Override
        public void onResult(HotspotInfo hotspotInfo) {

        }

        @Override
        public void onDisconnect() {

        }

        @Override
        public void onConnected() {

        }

        @Override
        public void onRetry() {

        }
        public final void transitionTo(State state) {
            machine.setState(state);
        }

    }

    /**
     * Holds the current state and the last HotspotInfo, and hands each event to the current state;
     * every dispatch throws IllegalArgumentException while no state is set, that is before start.
     */
    class StateMachine implements State, Handler.Callback {

        HotspotInfo hotspotResult = new HotspotInfo();
        Handler timer;
        State currentState;

        private StateMachine() {
        }

        public synchronized void start() {
            // Handler(Callback) binds to the calling thread's Looper, so start must run on a
            // looper thread, and the schedule and cancel methods must come after it.
            timer = new Handler(this);
            setState(idleState);
        }

        public void setResult(HotspotInfo hotspotInfo) {
            hotspotResult = hotspotInfo;
        }

        public HotspotInfo getResult() {
            return hotspotResult;
        }

        public void refreshHotspot() {
            HotspotStateManager.this.applyPending();
            onStop();
        }

        public void scheduleTimeout(long delayMillis) {
            // Removing first keeps one timeout armed, so a new call restarts the countdown; when
            // it fires, handleMessage turns code 1 into onRetry.
            timer.removeMessages(1);
            timer.sendEmptyMessageDelayed(1, delayMillis);
        }

        public void cancelTimeout() {
            timer.removeMessages(1);
        }

        public void scheduleRetry(long delayMillis) {
            timer.removeMessages(3);
            timer.sendEmptyMessageDelayed(3, delayMillis);
        }

        public void cancelRetry() {
            timer.removeMessages(3);
        }

        public void setState(State next) {
            checkState(next);
            // currentState is assigned before onEnter, so a transition made inside onEnter takes
            // effect at once and nests. Entering the same state again does nothing, and there is
            // no exit callback.
            if (currentState != next) {
                currentState = next;

                next.onEnter();
            }
        }

        public void checkState(State state) {
            if (state == null) {
                throw new IllegalArgumentException("state is null ");
            }
        }

        @Override
        public synchronized void onEnter() {
            checkState(currentState);
            currentState.onEnter();
        }

        @Override
        public void onReady() {
            checkState(currentState);
            currentState.onReady();
        }

        @Override
        public void onApFailed() {
            checkState(currentState);
            currentState.onApFailed();
        }

        @Override
        public void onStart() {
            checkState(currentState);
            currentState.onStart();
        }

        @Override
        public synchronized void onTimeout() {
            checkState(currentState);
            currentState.onTimeout();
        }

        @Override
        public synchronized void onConnected() {
            checkState(currentState);
            currentState.onConnected();
        }

        @Override
        public synchronized void onRetry() {
            checkState(currentState);
            currentState.onRetry();
        }

        @Override
        public synchronized void onDisconnect() {
            checkState(currentState);
            currentState.onDisconnect();
        }

        @Override
        public synchronized void onResult(HotspotInfo hotspotInfo) {
            checkState(currentState);
            currentState.onResult(hotspotInfo);
        }

        @Override
        public synchronized void onToggle(boolean isActive) {
            checkState(currentState);
            currentState.onToggle(isActive);
        }

        @Override
        public void onStop() {
            checkState(currentState);
            currentState.onStop();
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Code 1 is the timeout from scheduleTimeout and code 3 the retry from scheduleRetry;
            // code 2 is routed to onDisconnect.
            switch (msg.what) {
                case 1:
                    onRetry();
                    break;
                case 2:
                    onDisconnect();
                    break;
                case 3:
                    onToggle(true);
                    break;
                default:
                    return false;
            }
            return false;
        }
    }
}
