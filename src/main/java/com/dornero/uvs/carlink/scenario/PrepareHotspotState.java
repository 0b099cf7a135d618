/*
 * Turns the hotspot on for the normal path after two checks. Missing permissions go back to the
 * start state. A true isPhoneSimReady shows the no-SIM popup and goes to the no-UVS state.
 * Otherwise it requests the hotspot and waits in WaitHotspotState.
 */
package com.dornero.uvs.carlink.scenario;

import com.dornero.uvs.carlink.engine.CarLinkWiFiHotspotService;

class PrepareHotspotState extends CarLinkScenario.DefaultScenarioState {
    final CarLinkScenario scenario;

    PrepareHotspotState(CarLinkScenario scenario) {
        scenario.super();
        this.scenario = scenario;
    }

    @Override
    public void onStateEnter() {
        if (scenario.isPermissionMissing()) {
            scenario.changeState(scenario.startState);
        } else if (scenario.isPhoneSimReady()) {
            scenario.scenarioUi.showNoSimPopup();
            scenario.changeState(scenario.noUvsState);
        } else {
            CarLinkWiFiHotspotService.setWifiHotspot(scenario.context, true);
            scenario.changeState(scenario.waitHotspotState);
        }
    }

    @Override
    public String getName() {
        return "s.prepare_hs";
    }

    /**
     * USB attach is ignored while preparing; WaitHotspotState handles it.
     */
    @Override
    public void onAoaAttached(String manufacturer, String model) {
    }
}
