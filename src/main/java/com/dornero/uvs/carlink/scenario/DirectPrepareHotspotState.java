/*
 * Turns the hotspot on for direct mode and hands over to DirectWaitHotspotState. When
 * isPhoneSimReady returns true, it instead reports that no hotspot is available and requests
 * close.
 */
package com.dornero.uvs.carlink.scenario;

import com.dornero.uvs.carlink.control_interface.CarLinkStatusReporter;
import com.dornero.uvs.carlink.engine.CarLinkWiFiHotspotService;
import com.dornero.uvs.core.log.CrashLogger;

class DirectPrepareHotspotState extends CarLinkScenario.DefaultScenarioState {
    final CarLinkScenario scenario;

    DirectPrepareHotspotState(CarLinkScenario scenario) {
        scenario.super();
        this.scenario = scenario;
    }

    @Override
    public void onStateEnter() {
        if (scenario.isPhoneSimReady()) {
            CrashLogger.logTrace("ui-sce-uvs.s.dm_p_hs", "Cannot start CarLink because Hotspot is off");
            CarLinkStatusReporter.reportNoHotspot(scenario.context);
            scenario.requestClose();
        } else {
            CarLinkWiFiHotspotService.setWifiHotspot(scenario.context, true);
            scenario.changeState(scenario.directWaitHotspotState);
        }
    }

    /**
     * Empty override, so a network-enabled event in this state is dropped without the default log;
     * the wait state handles that event.
     */
    @Override
    public void onNetworkEnabled() {
    }

    @Override
    public String getName() {
        return "s.dm_p_hs";
    }
}
