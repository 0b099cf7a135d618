/*
 * Pass-through that moves straight to PrepareHotspotState. restoreScenarioState and NoUvsState's
 * manufacturer button use it to begin the hotspot path.
 */
package com.dornero.uvs.carlink.scenario;

class StartWifiState extends CarLinkScenario.DefaultScenarioState {
    final CarLinkScenario scenario;

    StartWifiState(CarLinkScenario scenario) {
        scenario.super();
        this.scenario = scenario;
    }

    @Override
    public void onStateEnter() {
        scenario.changeState(scenario.prepareHotspotState);
    }

    @Override
    public String getName() {
        return "s.start_wifi";
    }
}
