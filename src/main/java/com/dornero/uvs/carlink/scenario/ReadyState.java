/*
 * Waits for a sink once the hotspot and source server are up. On entry and on each network-enabled
 * event, recheckHotspot validates the hotspot. If it passes, entry sets vendor state 1, broadcasts
 * POWER_MONITOR_START, switches to USB ready when a USB accessory is connected, and reports the UI
 * started. A disabled hotspot, a timeout, or a failed recheck with the hide-launcher flag clear
 * calls engineControl.startServer and falls back to the no-UVS state. A sink connect moves to the
 * connect state.
 */
package com.dornero.uvs.carlink.scenario;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.carlink.control_interface.CarLinkStatusReporter;
import com.dornero.uvs.core.log.CrashLogger;
import com.dornero.uvs.core.utils.DeviceUtil;
import com.dornero.uvs.core.wifi.HotspotManager;
import com.dornero.uvs.core.wifi.HotspotStateManager;

class ReadyState extends CarLinkScenario.DefaultScenarioState {
    final CarLinkScenario scenario;

    ReadyState(CarLinkScenario scenario) {
        scenario.super();
        this.scenario = scenario;
    }

    /**
     * Calls startServer before the state change. Every fallback to noUvsState in this class goes
     * through here.
     */
    protected void finishServerThen(ScenarioState state) {
        CrashLogger.logVerbose("ui-sce-uvs.s.ready", "finish_server");
        scenario.engineControl.startServer();

        scenario.changeState(state);
    }

    @Override
    public void onStateEnter() {
        if (!recheckHotspot()) return;

        CarlinkManager.getInstance().setVendorState(1);
        LocalBroadcastManager.getInstance(scenario.context).sendBroadcast(new Intent("POWER_MONITOR_START"));
        if (scenario.isUsbAttached()) {
            scenario.changeState(scenario.usbReadyState);
        }

        // The UI-started report still runs after a switch to the USB ready state.
        CarLinkStatusReporter.reportUiStarted(scenario.context);
    }

    /**
     * Returns false after it has already acted. With the hide-launcher flag set, a hotspot that is
     * off or not WPA2 reports no hotspot and requests close, unless isDirectModeRequested is true,
     * in which case the check passes. Otherwise a hotspot that is off shows the hotspot-off popup,
     * and one that is not WPA2 shows the WPA2 warning; both fall back to noUvsState. Example: flag
     * clear, hotspot enabled, WPA2 false gives the warning path.
     */
    private boolean recheckHotspot() {
        CrashLogger.logVerbose("ui-sce-uvs.s.ready", "recheck_hotspot : " + HotspotStateManager.getInstance().getState());

        if (CarlinkManager.getInstance().isHideLauncher()) {
            if (!scenario.isDirectModeRequested() &&
                    (!HotspotStateManager.getInstance().getState().isEnabled() ||
                            !HotspotStateManager.getInstance().getState().isWpa2Psk())) {
                CrashLogger.logTrace("ui-sce-uvs.s.ready", "recheck_hotspot : exit direct mode because Hotspot is off or is not WPA2");
                CarLinkStatusReporter.reportNoHotspot(scenario.context);
                scenario.requestClose();
                return false;
            }
        } else {
            if (!HotspotStateManager.getInstance().getState().isEnabled()) {
                CrashLogger.logTrace("ui-sce-uvs.s.ready", "recheck_hotspot : hotspot is OFF");
                scenario.scenarioUi.showHotspotOffPopup();
                finishServerThen(scenario.noUvsState);
                return false;
            } else if (!HotspotStateManager.getInstance().getState().isWpa2Psk()) {
                CrashLogger.logTrace("ui-sce-uvs.s.ready", "recheck_hotspot : hotspot is NOT WPA2");
                if (!DeviceUtil.isSamsungPie()) {
                    scenario.scenarioUi.showWpa2Popup();
                } else {
                    scenario.scheduleBlockScreenCheck();
                }

                finishServerThen(scenario.noUvsState);
                // resetState runs after the transition to noUvsState, whereas NoUvsState and
                // WaitHotspotState reset before changing state.
                HotspotManager.getInstance().resetState();
                return false;
            }
        }
        CrashLogger.logVerbose("ui-sce-uvs.s.ready", "recheck_hotspot : OK");
        return true;
    }

    @Override
    public void onStateLeave() {
        scenario.scenarioUi.dismissPopupIfVisible();
    }

    @Override
    public void onNetworkEnabled() {
        CrashLogger.logVerbose("ui-sce-uvs.s.ready", "onNetworkEnabled : " + HotspotStateManager.getInstance().getState());
        if (!recheckHotspot()) return;

        scenario.scenarioUi.cancelHotspotInfo();
    }

    /**
     * The reason code is only logged, and the popup is shown after the transition.
     */
    @Override
    public void onNetworkDisabled(int info) {
        CrashLogger.logVerbose("ui-sce-uvs.s.ready", "onNetworkDisabled : " + info);

        finishServerThen(scenario.noUvsState);
        scenario.scenarioUi.showHotspotOffPopup();
    }

    @Override
    public void onManufacturerButtonClicked() {
        scenario.scenarioUi.showHotspotInfoPopup();
    }

    /**
     * Stores the no-more-popup choice for the ready guide before dismissing it.
     */
    @Override
    public void onWaitingGuideOk(boolean noMorePopup) {
        scenario.preferences.setReadyGuideSkipAuto(noMorePopup);
        scenario.scenarioUi.dismissPopupIfVisible();
    }

    @Override
    public void onUvsConnect() {
        CrashLogger.logVerbose("ui-sce-uvs.s.ready", "onUVSConnect ");
        scenario.changeState(scenario.connectState);
    }

    @Override
    public void onUvsTimeout() {
        CrashLogger.logVerbose("ui-sce-uvs.s.ready", "onUVSTimeout ");
        finishServerThen(scenario.noUvsState);
        scenario.scenarioUi.showHotspotOffPopup();
    }

    @Override
    public void onAoaAttached(String manufacturer, String model) {
        scenario.changeState(scenario.usbReadyState);
    }


    @Override
    public String getName() {
        return "s.ready";
    }
}
