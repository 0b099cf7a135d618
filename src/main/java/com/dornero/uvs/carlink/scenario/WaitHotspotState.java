/*
 * Waits for the hotspot requested by PrepareHotspotState. An enabled WPA2 hotspot starts the
 * source server, shows the hotspot info popup and moves to ReadyState. A non-WPA2 hotspot shows
 * the WPA2 warning, resets the hotspot manager and moves to NoUvsState, as does a disabled or
 * failed hotspot. An attached USB accessory switches to the USB ready state.
 */
package com.dornero.uvs.carlink.scenario;

import com.dornero.uvs.core.log.CrashLogger;
import com.dornero.uvs.core.utils.DeviceUtil;
import com.dornero.uvs.core.wifi.HotspotManager;

class WaitHotspotState extends CarLinkScenario.DefaultScenarioState {
    final CarLinkScenario scenario;

    WaitHotspotState(CarLinkScenario scenario) {
        scenario.super();
        this.scenario = scenario;
    }

    @Override
    public void onStateEnter() {
        // Permissions are checked again on entry, because restoreScenarioState can resume this
        // state by name without passing through PrepareHotspotState.
        if (scenario.isPermissionMissing()) {
            scenario.changeState(scenario.startState);
        }
    }

    @Override
    public void onNetworkDisabled(int info) {
        scenario.changeState(scenario.noUvsState);
    }

    @Override
    public void onNetworkEnabled() {
        if (!scenario.isHotspotWpa2()) {
            CrashLogger.logTrace("ui-sce-uvs.s.wait_hs", "Hotspot is not WPA2!!");
            // Where DeviceUtil's platform check is true, the popup is deferred to
            // scheduleBlockScreenCheck.
            if (!DeviceUtil.isSamsungPie()) {
                scenario.scenarioUi.showWpa2Popup();
            } else {
                scenario.scheduleBlockScreenCheck();
            }

            HotspotManager.getInstance().resetState();
            scenario.changeState(scenario.noUvsState);
        } else {
            scenario.engineControl.startSourceAsServer(0, false);
            scenario.scenarioUi.showHotspotInfoPopup();
            scenario.changeState(scenario.readyState);
        }
    }

    @Override
    public void onNetworkFailed() {
        CrashLogger.logTrace("ui-sce-uvs.s.wait_hs", "Hotspot operation failed");
        scenario.changeState(scenario.noUvsState);
    }

    @Override
    public void onAoaAttached(String manufacturer, String model) {
        scenario.changeState(scenario.usbReadyState);
    }

    @Override
    public String getName() {
        return "s.wait_hs";
    }
}
