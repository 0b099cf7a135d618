/*
 * Waits for the hotspot turned on by DirectPrepareHotspotState. An enabled WPA2 hotspot returns to
 * DirectState, which now finds it enabled. A non-WPA2 hotspot or a hotspot failure reports no
 * hotspot and requests close. An attached USB accessory switches to the USB ready state.
 */
package com.dornero.uvs.carlink.scenario;

import com.dornero.uvs.carlink.control_interface.CarLinkStatusReporter;
import com.dornero.uvs.core.log.CrashLogger;

class DirectWaitHotspotState extends CarLinkScenario.DefaultScenarioState {
    final CarLinkScenario scenario;

    DirectWaitHotspotState(CarLinkScenario scenario) {
        scenario.super();
        this.scenario = scenario;
    }

    @Override
    public void onStateEnter() {
        // Missing permissions send the flow back to DirectCheckState, which marks a pending
        // restart and restarts from the start state.
        if (scenario.isPermissionMissing()) {
            scenario.changeState(scenario.directCheckState);
        }
    }

    @Override
    public void onNetworkEnabled() {
        if (!scenario.isHotspotWpa2()) {
            CrashLogger.logTrace("ui-sce-uvs.s.dm_wait_hs", "Hotspot is not WPA2!!");
            CarLinkStatusReporter.reportNoHotspot(scenario.context);
            scenario.requestClose();
        } else {
            scenario.changeState(scenario.directState);
        }
    }

    @Override
    public void onNetworkFailed() {
        CrashLogger.logTrace("ui-sce-uvs.s.dm_wait_hs", "Cannot start OnCar because Hotspot failed!");
        CarLinkStatusReporter.reportNoHotspot(scenario.context);
        scenario.requestClose();
    }

    @Override
    public void onAoaAttached(String manufacturer, String model) {
        scenario.changeState(scenario.usbReadyState);
    }

    @Override
    public String getName() {
        return "s.dm_wait_hs";
    }
}
