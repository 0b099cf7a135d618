/*
 * Drives the car-connection flow as a state machine. Each ScenarioState below is created once,
 * registered by name, and made current through changeState, which hands it to ScenarioContext and
 * then posts a hotspot-check message to the host handler. Engine, config and hotspot events arrive
 * through the listener interfaces and become ScenarioContext calls such as onNetworkEnabled or
 * onUvsConnect; the current state handles each one or logs it as not overridden. startScenario
 * clears paused and enters the start state. pauseScenario detaches the engine listener and sets
 * paused, after which restores and hotspot events are skipped. The battery, permission, hotspot,
 * SIM and USB helpers here are what the states call.
 */
package com.dornero.uvs.carlink.scenario;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.carlink.MainActivity;
import com.dornero.uvs.carlink.MainApplication;
import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.control_interface.CarLinkStatusReporter;
import com.dornero.uvs.carlink.engine.CarLinkWiFiHotspotService;
import com.dornero.uvs.carlink.preference.CarlinkPreferences;
import com.dornero.uvs.core.PowerMonitor;
import com.dornero.uvs.core.StatePublisher;
import com.dornero.uvs.core.accessibility.TopActivityAccessibility;
import com.dornero.uvs.core.common.UVSEngineState;
import com.dornero.uvs.core.common.UVSScenarioState;
import com.dornero.uvs.core.sink.SinkInfo;
import com.dornero.uvs.core.log.CrashLogger;
import com.dornero.uvs.core.transport.UsbAoaManager;
import com.dornero.uvs.core.utils.DeviceUtil;
import com.dornero.uvs.core.utils.UVSEngineControl;
import com.dornero.uvs.core.wifi.HotspotInfo;
import com.dornero.uvs.core.wifi.HotspotManager;
import com.dornero.uvs.core.wifi.HotspotStateManager;

import java.util.LinkedList;
import java.util.Map;

/**
 * addListeners registers this object as engine-state, config and hotspot listener. It is the
 * engine's EngineListener only from startScenario until pauseScenario.
 */
public class CarLinkScenario implements ScenarioHost, StatePublisher.ConfigListener, StatePublisher.EngineStateListener,
        UVSEngineControl.EngineListener, HotspotStateManager.StateChangeListener {

    Context context = null;
    /**
     * The constructor casts the given Context, so it must be a MainActivity or construction fails
     * with ClassCastException. States use it to exit the launcher, show the starter activity and
     * toggle the main fragment.
     */
    MainActivity mainActivity = null;
    UVSEngineControl engineControl = null;
    CarlinkPreferences preferences = null;
    ScenarioUi scenarioUi = null;
    /**
     * Holds the current state and forwards each event to it. Every transition made in these files
     * goes through changeState, so each one posts the hotspot-check message.
     */
    public ScenarioContext stateHandler;
    PermissionHelper permissionHelper;

    /**
     * Lookup table for findStateByName; registerStates adds each of the state fields below exactly
     * once.
     */
    private LinkedList<ScenarioState> states = new LinkedList<>();
    private Handler handler;

    /**
     * check if scenario started.
     */
    private boolean running = false;

    /**
     * whether ui is paused or not.
     */
    private boolean paused = true;

    /**
     * These state objects are built in field initializers, which run before the constructor body,
     * so context, preferences and scenarioUi are still null at that point. The state constructors
     * only keep the scenario reference and read those fields later.
     */
    ScenarioState startState = new StartState(this);
    ScenarioState installState = new InstallState(this);
    ScenarioState batteryState = new BatteryState(this);
    ScenarioState batteryWarningState = new BatteryWarningState(this);
    ScenarioState engineReadyState = new EngineReadyState(this);
    ScenarioState directCheckState = new DirectCheckState(this);
    ScenarioState directState = new DirectState(this);
    ScenarioState directPrepareHotspotState = new DirectPrepareHotspotState(this);
    ScenarioState directWaitHotspotState = new DirectWaitHotspotState(this);
    ScenarioState startWifiState = new StartWifiState(this);
    ScenarioState prepareHotspotState = new PrepareHotspotState(this);
    ScenarioState waitHotspotState = new WaitHotspotState(this);
    ScenarioState readyState = new ReadyState(this);
    ScenarioState noUvsState = new NoUvsState(this);
    ScenarioState connectState = new ConnectState(this);
    private ScenarioState usbCheckState = new UsbCheckState(this);
    ScenarioState usbReadyState = new UsbReadyState(this);
    ScenarioState usbConnectState = new UsbConnectState(this);
    ScenarioState usbNoUvsState = new UsbNoUvsState(this);

    /**
     * Order matters here. engineControl must be taken from MainApplication.engine before
     * ScenarioContext is built with it, and stateHandler must exist before ScenarioUi, which
     * receives it. engineHandler is already set because field initializers ran first.
     */
    public CarLinkScenario(Context context, CarlinkPreferences preferences, Handler handler) {

        this.context = context;
        this.mainActivity = (MainActivity) this.context;
        this.preferences = preferences;
        this.permissionHelper = new PermissionHelper(context);
        this.handler = handler;

        this.engineControl = MainApplication.engine;
        this.stateHandler = new ScenarioContext(this, engineControl);
        this.scenarioUi = new ScenarioUi(context, this, stateHandler, preferences, engineHandler, permissionHelper);
        this.registerStates();
    }

    /**
     * Posts handler message 2 after every state change, including changes a state makes from its
     * own onStateEnter. One startScenario call can therefore queue several of these messages.
     */
    void changeState(ScenarioState newState) {
        stateHandler.setState(newState);
        sendHotspotCheck();
    }

    private void registerStates() {
        states.add(this.startState);
        states.add(this.installState);

        states.add(engineReadyState);
        states.add(startWifiState);

        states.add(readyState);
        states.add(noUvsState);

        states.add(connectState);

        states.add(batteryState);
        states.add(batteryWarningState);

        states.add(directState);
        states.add(directCheckState);

        states.add(usbCheckState);
        states.add(usbReadyState);
        states.add(usbConnectState);
        states.add(usbNoUvsState);

        states.add(this.prepareHotspotState);
        states.add(this.waitHotspotState);

        states.add(this.directPrepareHotspotState);
        states.add(this.directWaitHotspotState);
    }

    /**
     * Linear scan that returns the first registered state whose name matches, or null when none
     * does. name must be non-null; restoreScenarioState guarantees this by discarding nameless
     * saved states.
     */
    private ScenarioState findStateByName(String name) {
        for (ScenarioState s : this.states) {
            if (name.equals(s.getName()))
                return s;
        }
        return null;
    }

    /**
     * Compares by name, so null and the start, install and engine-ready states are not reported,
     * while every other registered state is. Example: batteryState, named s.chk_battery, returns
     * true.
     */
    @Override
    public boolean shouldReport(ScenarioState state) {
        return state != null
                && !state.getName().equals(startState.getName())
                && !state.getName().equals(installState.getName())
                && !state.getName().equals(engineReadyState.getName());
    }

    //region Startup methods

    /**
     * stop engine
     */
    public void stopEngine() {
        // Clears running first, then unbinds the engine, resets the state context and drops
        // dialogs. The engine itself is stopped separately in exitScenario.
        this.running = false;
        this.engineControl.unbindEngine();
        this.stateHandler.reset();
        this.scenarioUi.clearDialogs();
    }

    /**
     * Clears paused and resumes the context before setting the engine listener and entering
     * startState. This way restoreScenarioState and hotspot events reached during that chain are
     * not skipped as paused. Always returns true.
     */
    public boolean startScenario() {
        this.paused = false;
        this.stateHandler.resume();
        this.running = true;
        this.engineControl.setListener(this);
        this.changeState(startState);
        return true;
    }

    @Override
    public void exitScenario() {
        // Reports the stop and clears the hide-launcher flag only when direct mode was active;
        // DirectState.startDirectModeServer sets that flag.
        if (CarlinkManager.getInstance().isHideLauncher()) {
            CrashLogger.logVerbose("ui-sce-uvs", "exitScenario : Direct mode ");
            CarLinkStatusReporter.reportStop(context);
            CarlinkManager.getInstance().setHideLauncher(false);
        }

        // pauseScenario detaches the engine listener and pauses before the engine is unbound.
        pauseScenario();
        this.stopEngine();

        // Vendor state returns to 0 before the hotspot service is asked to stop if idle and before
        // the engine itself is stopped. A failed engine stop is only logged.
        CarlinkManager.getInstance().setVendorState(0);
        CarLinkWiFiHotspotService.stopIfIdle(this.context);

        if (engineControl.stopEngine()) {
            running = false;
        } else {
            CrashLogger.logTrace("ui-sce-uvs", "Could not stop uvs engine.");
        }

    }

    /**
     * Shows the connection-end notice as a long toast, then posts message 5 to the host handler,
     * the same message requestClose sends.
     */
    final void closeForLowBattery() {
        CrashLogger.logNotice("ui-sce-uvs", "close by low battery");
        this.scenarioUi.showNotificationResource(R.string.dlg_battery_warning_connection_end, Toast.LENGTH_LONG);
        handler.sendEmptyMessage(5);
    }

    final void requestClose() {
        handler.sendEmptyMessage(5);
    }

    final void restoreScenarioState() {
        // Returns without changing state while paused, so an engine check that completes after
        // pauseScenario does not restart the flow.
        if (paused) {
            CrashLogger.logTrace("ui-sce-uvs", "startScenarioEx application paused....");
            return;
        }
        UVSScenarioState state = engineControl.getScenarioState();
        if (state != null) {
            CrashLogger.logVerbose("ui-sce-uvs", "restored Scenario State:" + state.getName());

            // a saved engine-check state or a nameless state starts over
            if (engineReadyState.getName().equals(state.getName()) || state.getName() == null) {
                state = null;
            }
        }

        // With no usable saved state, the starting branch is chosen in priority order: a pending
        // direct-mode restart first, then an attached USB accessory, then the Wi-Fi hotspot path.
        // Example: no pending restart and USB attached gives usbCheckState.
        if (state == null) {
            CrashLogger.logVerbose("ui-sce-uvs", "startScenarioEx : state is null.");

            if (CarlinkManager.getInstance().consumePendingRestart()) {
                CrashLogger.logVerbose("ui-sce-uvs", "startScenarioEx : direct mode is requested");
                changeState(directCheckState);
            } else if (UsbAoaManager.getInstance().isAttached()) {
                changeState(usbCheckState);
            } else {
                changeState(startWifiState);
            }
        } else {
            CrashLogger.logVerbose("ui-sce-uvs", "startScenarioEx : state is " + state.getName());
            // Resets the context before re-entering the saved state by name. It then replays the
            // current hotspot and sink status so the restored state reacts to conditions as they
            // are now.
            this.stateHandler.reset();

            // consumePendingRestart is checked in this branch too, so a pending direct-mode
            // restart overrides the saved state.
            if (CarlinkManager.getInstance().consumePendingRestart()) {
                CrashLogger.logVerbose("ui-sce-uvs", "startScenarioEx : direct mode is requested");
                changeState(directCheckState);
            } else {
                changeState(this.findStateByName(state.getName()));
                CrashLogger.logVerbose("ui-sce-uvs", "startScenarioEx : refresh last hotspot status " + HotspotStateManager.getInstance().getState());
                setWifiHotspotState(HotspotStateManager.getInstance().isEnabled());
                setSinkConnected(engineControl.getState().hasSinks());
            }

        }
    }

    /**
     * Re-runs startScenario, which re-enters startState, so each resume passes through the start
     * and install states again.
     */
    @Override
    public void resumeScenario() {
        CrashLogger.logTrace("ui-sce-uvs", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> resume scenario");
        startScenario();
    }

    /**
     * The engine listener is detached before the context is reset and paused. paused then makes
     * restoreScenarioState and onHotspotStateChanged ignore calls until startScenario runs.
     */
    @Override
    public void pauseScenario() {
        CrashLogger.logTrace("ui-sce-uvs", "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< pause scenario");
        this.engineControl.setListener((UVSEngineControl.EngineListener) null);
        this.stateHandler.reset();
        this.stateHandler.pause();
        this.paused = true;
    }

    /**
     * Subscribes to engine state, config and hotspot events; removeListeners removes the same three
     * listeners.
     */
    @Override
    public void addListeners() {
        CrashLogger.logAssert("ui-sce-uvs", "addEngineStateListener");
        StatePublisher publisher = StatePublisher.getInstance();
        publisher.addEngineStateListener(this);
        publisher.addConfigListener(this);
        HotspotStateManager.getInstance().addListener(this);
    }

    @Override
    public void removeListeners() {
        CrashLogger.logAssert("ui-sce-uvs", "removeEngineStateListener");
        StatePublisher publisher = StatePublisher.getInstance();
        publisher.removeEngineStateListener(this);
        publisher.removeConfigListener(this);
        HotspotStateManager.getInstance().removeListener(this);
    }

    //endregion	

    //region source launcher

    @Override
    public void setSourceParams(int request, Intent intent, int option) {
        this.engineControl.setSourceParams(request, intent, option);
    }

    @Override
    public Intent getSourceIntent() {
        return this.engineControl.getSourceIntent();
    }

    //endregion

    //region EngineStateListener, EngineListener, HotspotStateManager.StateChangeListener, ConfigListener overriding

    @Override
    public void onEngineConnected() {
        // Forwarded to the current state. EngineReadyState ignores it because it detects readiness
        // by polling.
        stateHandler.onEngineConnect();
    }

    @Override
    public void onEngineStateChanged(UVSEngineState.EngineEvent eventType, SinkInfo info) {
        // print uvs state
        CrashLogger.logTrace("ui-sce-uvs", "UVS_STATE changed = " + eventType);

        // Empty when no sink info is given. isKoreanUvsMaker also treats a null code as false.
        String makerCode = info != null ? info.getDetails().getVendor() : "";

        switch (eventType) {
            case SINK_CONNECT:
                setSinkConnected(true);
                // The network notification needs the skip preference off, country kr, and one of
                // the two maker codes. The sink is marked connected first in either case.
                if (isKoreanUvsMaker(makerCode)) {
                    this.scenarioUi.showNetworkNotification();
                }
                break;

            case SINK_DISCONNECT:
                setSinkConnected(false);
                break;

            case TIMEOUT:
                stateHandler.onUvsTimeout();
                break;

            case BT_PAIRING_START:
                this.scenarioUi.showBluetoothPairing();
                break;

            case BT_PAIRING_END:
                scenarioUi.dismissBluetoothPairing();
                scenarioUi.dismissBluetoothConnectionFail();
                break;

            case BT_CONNECTION_FAIL:
                scenarioUi.showBluetoothConnectionFail();
                break;

            case SHOW_HU_UPDATE_TIMING:
                // Needs info, because resolveMakerCode dereferences it. The popup is also held
                // back until the interval checked in isHotspotCheckDue has passed.
                if (info == null || !isHotspotCheckDue()) break;

                scenarioUi.showHuUpdatePopup(resolveMakerCode(info));
                break;

            default:
                break;
        }

    }

    /**
     * The vendor is upper-cased before comparison, so its case does not matter, and the profile is
     * tested only for emptiness. Example: vendor rsm with a non-empty profile gives 1 when a USB
     * accessory is attached and 2 otherwise; with an empty profile it gives 0. Any vendor outside
     * the three codes gives 3.
     */
    private int resolveMakerCode(SinkInfo info) {
        String makeCode = info.getDetails().getVendor().toUpperCase();
        String subCode = info.getDetails().getProfile();

        if (makeCode.equals("SYMC") || makeCode.equals("TDCV")) return 0;
        else if (makeCode.equals("RSM")) {
            if (!TextUtils.isEmpty(subCode)) {
                return (UsbAoaManager.getInstance().isAttached()) ? 1 : 2;
            }
            return 0;
        }

        return 3;
    }

    private boolean isHotspotCheckDue() {
        // Init 상태 값은 0으로 최초에는 항상 팝업 표시
        long turnedOffTime = preferences.getHuUpdateNotiSkip();
        if (turnedOffTime == 0)
            return true;

        // Milliseconds elapsed since the stored skip time. The limit 1000*60*60*24*7 is
        // 604,800,000, seven days, which fits in an int. Example: a skip three days ago gives
        // 259,200,000, so false; eight days ago gives true.
        long diff = System.currentTimeMillis() - turnedOffTime;
        return diff >= 1000 * 60 * 60 * 24 * 7;
    }

    /**
     * Hotspot changes that arrive while paused are dropped, not queued. restoreScenarioState
     * replays the current hotspot state when it restores a saved state.
     */
    @Override
    public void onHotspotStateChanged(boolean on, HotspotInfo info) {
        CrashLogger.logVerbose("ui-sce-uvs", "onHotspotStateChanged state on = " + on + ", hi = " + info);
        if (paused) {
            CrashLogger.logTrace("ui-sce-uvs", "onHotspotStateChanged : PAUSED -> SKIP EVENT");
            return;
        }
        setWifiHotspotState(on);
    }

    /**
     * Message 2 goes to the handler passed to the constructor, not to engineHandler, which only
     * reacts to message 1.
     */
    public void sendHotspotCheck() {
        handler.sendEmptyMessage(2);
    }

    /**
     * Every caller in these files asks this from onNetworkEnabled.
     */
    final boolean isHotspotWpa2() {
        return HotspotStateManager.getInstance().getState().isWpa2Psk();
    }

    /**
     * If consumeReadyFlag returns false, onNetworkFailed is delivered before the enabled or disabled event.
     * A disabled event always carries 0.
     */
    public void setWifiHotspotState(boolean newState) {
        CrashLogger.logVerbose("ui-sce-uvs", "setWifiHotspotState " + newState);

        if (!HotspotManager.getInstance().consumeReadyFlag()) {
            CrashLogger.logTrace("ui-sce-uvs", "on NetworkFailed!");
            stateHandler.onNetworkFailed();
        }

        if (newState) {
            stateHandler.onNetworkEnabled();
        } else {
            stateHandler.onNetworkDisabled(0);
        }
    }

    /**
     * A disconnect always passes reason 0, so states cannot tell disconnect causes apart;
     * ConnectState only logs the value.
     */
    public void setSinkConnected(boolean connected) {
        CrashLogger.logVerbose("ui-sce-uvs", "setSinkConnected " + connected);

        if (connected) {
            stateHandler.onUvsConnect();
        } else {
            stateHandler.onUvsDisconnect(0);
        }
    }

    /**
     * manufacturer and model stay empty when no map arrives. Map.get returns null for a missing
     * key, though, so states may still receive null.
     */
    @Override
    public void onConfigChanged(boolean newState, Map<String, String> configMap) {
        CrashLogger.logAssert("ui-sce-uvs", "Receive AOA USB STATE connected:" + newState);
        if (newState) {
            String manufacturer = "";
            String model = "";
            if (configMap != null) {
                manufacturer = configMap.get("aoa_manufacturer");
                model = configMap.get("aoa_model");
            }
            stateHandler.onAoaAttached(manufacturer, model);
        } else {
            stateHandler.onAoaDetached();
        }
    }

    /**
     * Engine callback fired after the source started in direct mode. Only DirectState handles it;
     * every other state logs it.
     */
    @Override
    public void onSourceStarted() {
        stateHandler.onSourceDirectStart();
    }

    //endregion

    //region base state
    abstract class DefaultScenarioState implements ScenarioState {

        /**
         * Lifecycle hooks default to no-ops. DefaultScenarioState is an inner class, so each state
         * subclass supplies the enclosing scenario through scenario.super() in its constructor.
         */
        @Override
        public void onStateEnter() {
        }

        @Override
        public void onStateLeave() {
        }

        @Override
        public void onStateExit() {
        }

        @Override
        public void onEngineConnect() {
        }

        @Override
        public void onEngineCheck() {
        }

        /**
         * Event hooks default to a log line naming the state, so an event the current state does
         * not override is logged and otherwise dropped.
         */
        @Override
        public void onNetworkEnabled() {
            CrashLogger.logTrace("ui-sce-uvs", " NOT Override -> " + getName() + ".onNetworkEnabled");
        }

        @Override
        public void onNetworkFailed() {
            CrashLogger.logTrace("ui-sce-uvs", " NOT Override -> " + getName() + ".onNetworkFailed");
        }

        @Override
        public void onNetworkDisabled(int info) {
            CrashLogger.logTrace("ui-sce-uvs", " NOT Override -> " + getName() + ".onNetworkDisabled");
        }

        @Override
        public void onWaitingGuideOk(boolean noMorePopup) {
            CrashLogger.logTrace("ui-sce-uvs", " NOT Override -> " + getName() + ".onWaitingGuideOK");
        }

        @Override
        public void onUvsConnect() {
            CrashLogger.logTrace("ui-sce-uvs", " NOT Override -> " + getName() + ".onUVSConnect");
        }

        @Override
        public void onUvsDisconnect(int info) {
            CrashLogger.logTrace("ui-sce-uvs", " NOT Override -> " + getName() + ".onUVSDisconnect");
        }

        @Override
        public void onUvsTimeout() {
            CrashLogger.logTrace("ui-sce-uvs", " NOT Override -> " + getName() + ".onUVSTimeout");
        }

        @Override
        public void onSourceDirectStart() {
            CrashLogger.logTrace("ui-sce-uvs", " NOT Override -> " + getName() + ".onSourceDirectStart !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }

        @Override
        public void onBatteryWarningYes(boolean noMorePopup) {
            CrashLogger.logTrace("ui-sce-uvs", " NOT Override -> " + getName() + ".onBatteryWarningYES");
        }

        @Override
        public void onBatteryWarningNo(boolean noMorePopup) {
            CrashLogger.logTrace("ui-sce-uvs", " NOT Override -> " + getName() + ".onBatteryWarningNO");
        }

        @Override
        public void onManufacturerButtonClicked() {
            CrashLogger.logTrace("ui-sce-uvs", " NOT Override -> " + getName() + ".onClickedManufacturerButton");
        }

        @Override
        public void onAoaAttached(String manufacturer, String model) {
            CrashLogger.logTrace("ui-sce-uvs", " NOT Override -> " + getName() + ".onAoaAttached");
        }

        @Override
        public void onAoaDetached() {
            CrashLogger.logTrace("ui-sce-uvs", " NOT Override -> " + getName() + ".onAoaDetached");
        }

    }
    //endregion

    //region state checks

    final boolean isBatteryLow() {
        // The threshold is inclusive: a level of 15 counts as low, 16 does not.
        return PowerMonitor.getBatteryLevel(this.context) <= 15;
    }

    final boolean isPowerConnected() {
        return PowerMonitor.isCharging(this.context);
    }

    /**
     * Uses UsbAoaManager.isConnected, whereas restoreScenarioState chooses the USB path with
     * isAttached.
     */
    final boolean isUsbAttached() {
        return UsbAoaManager.getInstance().isConnected();
    }

    @Override
    public boolean isDialogShowing() {
        // True only while the connect or USB-connect state is current; a null state counts as no
        // dialog.
        ScenarioState s = this.stateHandler.getState();
        if (s == null) return false;
        if (s.equals(connectState)) return true;
        else if (s.equals(usbConnectState)) return true;

        return false;
    }

    @Override
    public void onManufacturerButtonClicked() {
        this.stateHandler.onManufacturerButtonClicked();
    }

    //endregion

    private boolean isKoreanUvsMaker(String makerCode) {
        // A null code is rejected before the preference and country lookups.
        if (makerCode == null) {
            return false;
        }

        boolean no_more_popup = this.preferences.isNetPopupSkipAuto();
        String countryCode = CarlinkManager.getInstance().getAppLoader().getCountry();

        // All three must hold: skip preference off, country code kr, and a maker code equal to one
        // of the two listed, matched case-sensitively.
        return (!no_more_popup && countryCode.equals("kr")) && (makerCode.equals("SYMC") || makerCode.equals("TDCV"));
    }

    /**
     * True when either PermissionHelper check fails; both must pass for permissions to count as
     * complete.
     */
    final boolean isPermissionMissing() {
        return !(this.permissionHelper.hasAllPermissions() && this.permissionHelper.allPermissionsGranted());
    }

    @Override
    public void onReset() {
    }

    //region utility functions
    final boolean isPhoneSimReady() {
        // Returns false below Oreo. Otherwise it is true only when the SIM is not READY and
        // DeviceUtil's manufacturer check passes. Callers treat true as a reason not to turn the
        // hotspot on.
        if (!DeviceUtil.isOreoOrLater()) {
            return false;
        }

        int simState = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimState();
        return (simState != TelephonyManager.SIM_STATE_READY && DeviceUtil.ManufacturerCheck.isSamsung());
    }

    /**
     * Both must hold: the package looked up by the next method is installed, and the hide-launcher
     * flag is set.
     */
    final boolean isDirectModeRequested() {
        return isSmartPineInstalled() && CarlinkManager.getInstance().isHideLauncher();
    }

    /**
     * Tests for the package through PackageManager. getPackageInfo throws NameNotFoundException
     * when the package is absent, which maps to false.
     */
    private boolean isSmartPineInstalled() {
        try {
            context.getPackageManager().getPackageInfo("com.finedigital.finewifiremocon", PackageManager.GET_ACTIVITIES);
            CrashLogger.logAssert("ui-sce-uvs", "smartPine App installed -- not check hotspot!!");
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Polls every 200 ms, each time on a new Handler bound to the caller's looper, until the
     * overlay is hidden and the screen is landscape, then shows the WPA2 popup. There is no retry
     * limit, so polling continues as long as either condition fails.
     */
    final void scheduleBlockScreenCheck() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                TopActivityAccessibility.getInstance();
                if (!TopActivityAccessibility.isOverlayVisible() &&
                        context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    CrashLogger.logVerbose("ui-sce-uvs", "checkBlockScreenAndShowDialog : show dialog!!");
                    scenarioUi.showWpa2Popup();
                } else {
                    CrashLogger.logVerbose("ui-sce-uvs", "checkBlockScreenAndShowDialog : recheck!!");
                    scheduleBlockScreenCheck();
                }
            }
        }, 200);
    }

    @Override
    public Dialog createDialog(int id) {
        return this.scenarioUi.createDialog(id);
    }

    @Override
    public void prepareDialog(int id, Dialog dialog) {
        this.scenarioUi.prepareDialog(id, dialog);
    }

    /**
     * Logs the dialog list and dismisses the dialogs, and only when some exist.
     */
    @Override
    public void onFinish() {
        if (this.scenarioUi.hasDialogs()) {
            this.scenarioUi.logDialogList();
            this.scenarioUi.dismissAllDialogs(true);
        }
    }

    /**
     * Message 1 is posted by EngineReadyState.scheduleEngineCheck after 100 ms and forwarded to
     * stateHandler.onEngineCheck; other codes are ignored. The handler binds to the looper of the
     * thread that constructs this scenario.
     */
    Handler engineHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    CrashLogger.logVerbose("ui-sce-uvs", "kWhatCheckEngine");
                    stateHandler.onEngineCheck();
                    break;
            }
        }
    };
    //endregion
}
