/*
 * Singleton that coordinates hotspot control through a state machine whose states are BaseState
 * subclasses sharing this manager's fields. Hotspot on/off reports from WiFiHotspotReceiver pass
 * through a DelayedStateSender with a one-second delay and become onDisable (on) or onCancel (off)
 * events. postHandlerState and notifyInfo post to a main-looper handler, which turns them into
 * onIdle, onStart or onInfo events. Hotspot details come from saved JSON preferences on Oreo and
 * later, and from HotspotController2 before Oreo. init must run before any other instance method,
 * since it creates the dispatcher, controller, preferences and the machine's timeout handler.
 */
package com.dornero.uvs.core.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.dornero.uvs.carlink.MainApplication;
import com.dornero.uvs.carlink.preference.CarlinkPreferences;
import com.dornero.uvs.core.accessibility.TopActivityAccessibility;
import com.dornero.uvs.core.utils.DeviceUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public class HotspotManager implements WiFiHotspotReceiver.HotspotListener,
        DelayedStateSender.StateListener {  private static int pendingCode = -1;
    HotspotController2 hotspotController = null;
    private Context appContext = null;
    private BroadcastReceiver stateReceiver = new StateReceiver(this);
    /**
     * Runs on the main thread. what 1 raises onIdle when arg1 is 1 and onStart when it is 0, and
     * what 2 passes msg.obj as the info to onInfo.
     */
    private Handler handler = new Handler(
            Looper.getMainLooper()) {

        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                boolean enabled = (msg.arg1 == 1);
                if (enabled) {
                    stateMachine.onIdle();
                } else {
                    stateMachine.onStart();
                }
            } else if (msg.what == 2) {
                HotspotInfo info = (HotspotInfo) msg.obj;
                stateMachine.onInfo(info);
            }
        }
    };
    /**
     * Busy flag read by consumeReadyFlag. It starts true, so the first consume returns true.
     */
    private AtomicBoolean pending = new AtomicBoolean(true);
    HotspotStateMachine stateMachine = new HotspotStateMachine();
    /**
     * idleState holds an InitialState and is the state start() enters. enabledState holds an
     * IdleState and disabledState holds a StartingState.
     */
    private HotspotState idleState = new InitialState(this);
    HotspotState enabledState = new IdleState(this);
    HotspotState disabledState = new StartingState(this);
    HotspotState openingState = new OpeningState(this);
    HotspotState errorState = new ErrorState(this);
    HotspotState activeState = new ActiveState(this);
    HotspotState activeState2 = new ActiveState2(this);
    private WiFiHotspotReceiver hotspotReceiver;
    private CarlinkPreferences preferences;
    /**
     * Created eagerly when the class loads, but not usable until init has been called.
     */
    private static HotspotManager instance = new HotspotManager();

    public static HotspotManager getInstance() {
        return instance;
    }

    /**
     * The dispatcher is created before the receiver is registered, because receiver callbacks go
     * straight to it. stateMachine.start binds the machine's timeout handler to the calling
     * thread's Looper.
     */
    public void init(Context context) {
        appContext = context;
        preferences = CarlinkPreferences.getInstance();
        dispatcher = new DelayedStateSender(this);
        dispatcher.setDelay(1000);
        hotspotReceiver = new WiFiHotspotReceiver(context, this);
        hotspotReceiver.register();
        stateMachine.start();
        hotspotController = new HotspotController2(context);

        IntentFilter intFilter = new IntentFilter();
        // These actions arrive through LocalBroadcastManager, so only broadcasts sent inside this
        // process reach stateReceiver, such as those from sendControlResult and
        // sendRefreshBroadcast.
        intFilter.addAction("onSuccessManualApControl");
        intFilter.addAction("onFailManualApControl");
        intFilter.addAction("onRefreshHotspotInfo");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(appContext).registerReceiver(stateReceiver, intFilter);
    }

    public static void sendControlResult(Context context, boolean isSuccess) {
        Intent intent;
        if (isSuccess)
            intent = new Intent("onSuccessManualApControl");
        else
            intent = new Intent("onFailManualApControl");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendRefreshBroadcast(Context context) {
        Intent intent;
        intent = new Intent("onRefreshHotspotInfo");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }    interface HotspotState {
        void onEnter();

        void onInfo(HotspotInfo hotspotInfo);

        void onEnabled(boolean enabled);

        void onDisable();

        void onCancel();

        void onIdle();

        void onReady();

        void onStart();

        void onCancel2();

        void onError();

        void onNext();
    }

    @Override
    public void onHotspotStateChanged(boolean enabled) {
        // The receiver's report is not acted on here. The dispatcher delivers the last report of a
        // burst to onStateChanged after one second.
        dispatcher.onStateChanged(enabled);
    }    DelayedStateSender dispatcher;

    @Override
    public void onStateChanged(boolean enabled) {
        if (enabled) {
            stateMachine.onDisable();
        } else {
            stateMachine.onCancel();
        }
    }

    /**
     * Posting to the main-looper handler makes the resulting onIdle or onStart run on the main
     * thread, whichever thread calls this.
     */
    public void postHandlerState(boolean enabled) {
        Message msg = handler.obtainMessage(1, enabled ? 1 : 0, 0);
        handler.sendMessage(msg);
    }

    public synchronized void setPendingCode(int code) {
        pendingCode = code;
        // The published info takes the port too, and a hotspot that is on is published again, so
        // that the sink is sent its info with the port the control server now listens on.
        HotspotInfo published = HotspotStateManager.getInstance().getState();
        applyPendingCode(published);
        if (published.isEnabled()) {
            HotspotStateManager.getInstance().notifyAllListeners();
        }
    }

    private void applyPendingCode(HotspotInfo info) {
        // With no code set, the info's port is left as it was.
        if (pendingCode != -1) {
            info.setControlPort(pendingCode);
        }
    }

    public void resetState() {
        stateMachine.resetMachine();
    }

    /**
     * The pending port is applied before posting, so onInfo sees the port from the latest
     * setPendingCode.
     */
    public void notifyInfo(HotspotInfo info) {
        applyPendingCode(info);
        Message msg = handler.obtainMessage(2, info);
        handler.sendMessage(msg);
    }    void saveHotspotInfo(HotspotInfo info) {
        // Writes only when the JSON differs from what is stored; TextUtils.equals also treats two
        // nulls as equal.
        String json = HotspotInfo.toJson(info);
        if (!TextUtils.equals(json, preferences.getHotspotInfo())) {
            preferences.setHotspotInfo(json);
        }
    }

    final void clearSavedConfig() {
        preferences.resetHotspotInfo();
    }

    /**
     * Returns null when nothing is stored, or when fromJson rejects the stored text with
     * IllegalArgumentException.
     */
    private HotspotInfo loadSavedInfo() {
        String json = preferences.getHotspotInfo();
        if (!TextUtils.isEmpty(json)) {
            try {
                return HotspotInfo.fromJson(json);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return null;
    }

    /**
     * The result may be null on Oreo and later. Before Oreo it is read live and is never null.
     */
    private HotspotInfo getCurrentInfo() {
        if (DeviceUtil.isOreoOrLater()) {
            return loadSavedInfo();
        } else {
            return hotspotController.getHotspotInfo();
        }
    }

    /**
     * Before Oreo the info is read live, so it always counts as valid.
     */
    public boolean hasValidInfo() {
        if (!DeviceUtil.isOreoOrLater()) return true;
        return loadSavedInfo() != null;
    }

    /**
     * On Android Q or later from Samsung, the info is not used at all and the work goes to the
     * accessibility service. Otherwise available info goes to the state machine, and when nothing
     * is saved on Oreo and later the accessibility route is taken as well. Both accessibility
     * routes clear the busy flag first.
     */
    final void checkHotspotState() {
        HotspotInfo info = getCurrentInfo();
        if (DeviceUtil.isQOrLater() &&
                DeviceUtil.ManufacturerCheck.isSamsung()) {
            setBusy(false);
            notifyAccessibility(true);

        } else if (info != null) {
            notifyInfo(info);
        } else if (DeviceUtil.isOreoOrLater()) {
            setBusy(false);
            notifyAccessibility(true);
        }
    }

    /**
     * Events default to no-ops, so each state overrides only those it reacts to.
     */
    abstract class BaseState implements HotspotState {
        public final void setState(HotspotState state) {
            stateMachine.changeState(state);
        }

        @Override
        public void onStart() {
            // Asks the controller to switch the hotspot off. When it reports failure, the switch
            // is posted to the accessibility service as work with code 0.
            if (!hotspotController.setHotspotEnabled(false)) {
                TopActivityAccessibility.postWork(
                        new HotspotControllerOreo(0));
            }
        }

        @Override
        public void onInfo(HotspotInfo info) {

        }

        @Override
        public void onEnabled(boolean enabled) {

        }

        @Override
        public void onDisable() {

        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onIdle() {

        }

        @Override
        public void onReady() {

        }

        @Override
        public void onCancel2() {

        }

        @Override
        public void onError() {

        }

        @Override
        public void onNext() {

        }
    }    public boolean consumeReadyFlag() {
        // Returns the flag and sets it back to true in one atomic step. After setBusy(false), the
        // first call returns false and the next returns true. Before Oreo it is always true.
        if (!DeviceUtil.isOreoOrLater()) {
            return true;
        }
        return pending.getAndSet(true);
    }

    public void setBusy(boolean busy) {
        pending.set(busy);
    }

    /**
     * The flag is set first. The move to activeState2 happens only when the application reports
     * ready; otherwise the state is unchanged.
     */
    public void enterConnectedState() {
        setBusy(true);
        final boolean readyOperation =
                ((MainApplication) appContext.getApplicationContext()).isReady();
        if (readyOperation) {
            stateMachine.changeState(activeState2);
        }
    }

    private void notifyAccessibility(boolean enabled) {
        // Work code 1 is used on Q or later Samsung devices and code 2 everywhere else.
        if (DeviceUtil.isQOrLater() &&
                DeviceUtil.ManufacturerCheck.isSamsung()) {
            TopActivityAccessibility.postWork(
                    new HotspotControllerOreo(1));
        } else {
            TopActivityAccessibility.postWork(
                    new HotspotControllerOreo(2));
        }
    }

    final void markReady() {
        setBusy(true);
    }

    /**
     * Clears the busy flag and sends onEnabled(false) to the current state.
     */
    void onHotspotCleared(String apName) {
        setBusy(false);
        stateMachine.onEnabled(false);
    }

    final void stopStateMachine() {
        stateMachine.onCancel2();
    }

    /**
     * Holds the current state and forwards every event to it, throwing IllegalArgumentException if
     * an event arrives before start(). Its own handler turns message 1 into onReady, 2 into onNext
     * and 3 into onEnabled(true).
     */
    class HotspotStateMachine implements Handler.Callback, HotspotState {
        HotspotState currentState;
        Handler handler;
        HotspotInfo info = new HotspotInfo();

        private HotspotStateMachine() {
        }

        public synchronized void start() {
            handler = new Handler(this);
            changeState(idleState);
        }

        public void setInfo(HotspotInfo hotspotInfo) {
            info = hotspotInfo;
        }

        public HotspotInfo getInfo() {
            return info;
        }

        /**
         * Saved info is cleared before the current state receives onError.
         */
        public void resetMachine() {
            clearSavedConfig();
            onError();
        }

        /**
         * The earlier message is removed first, so only the latest timeout fires. Scheduling 10000
         * ms and then 5000 ms fires once, after 5000.
         */
        public void scheduleTimeout(long timeout) {
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, timeout);
        }

        public void cancelTimeout() {
            handler.removeMessages(1);
        }

        /**
         * Uses message 3, so it runs separately from the ordinary timeout.
         */
        public void scheduleLongTimeout(long timeout) {
            handler.removeMessages(3);
            handler.sendEmptyMessageDelayed(3, timeout);
        }

        public void cancelLongTimeout() {
            handler.removeMessages(3);
        }

        /**
         * Moving to the state that is already current does not call onEnter again, and a null
         * state throws.
         */
        public void changeState(HotspotState state) {
            checkState(state);
            if (currentState != state) {
                currentState = state;
                currentState.onEnter();
            }
        }

        public void checkState(HotspotState state) {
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
        public void onIdle() {
            checkState(currentState);
            currentState.onIdle();
        }

        @Override
        public void onStart() {
            checkState(currentState);
            currentState.onStart();
        }

        @Override
        public void onCancel2() {
            checkState(currentState);
            currentState.onCancel2();
        }

        @Override
        public synchronized void onDisable() {
            checkState(currentState);
            currentState.onDisable();
        }

        @Override
        public synchronized void onCancel() {
            checkState(currentState);
            currentState.onCancel();
        }

        @Override
        public synchronized void onReady() {
            checkState(currentState);
            currentState.onReady();
        }

        @Override
        public synchronized void onNext() {
            checkState(currentState);
            currentState.onNext();
        }

        @Override
        public synchronized void onInfo(HotspotInfo hotspotInfo) {
            checkState(currentState);
            currentState.onInfo(hotspotInfo);
        }

        @Override
        public synchronized void onEnabled(boolean enabled) {
            checkState(currentState);
            currentState.onEnabled(enabled);
        }

        @Override
        public void onError() {
            checkState(currentState);
            currentState.onError();
        }

        /**
         * Returning false lets the Handler's own handleMessage run after this callback.
         */
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    onReady();
                    break;
                case 2:
                    onNext();
                    break;
                case 3:
                    onEnabled(true);
                    break;
            }
            return false;
        }
    }
}
