/*
 * Entry state that startScenario enters: it cancels any hotspot info UI and moves straight on to
 * InstallState.
 */
package com.dornero.uvs.carlink.scenario;

class StartState extends CarLinkScenario.DefaultScenarioState {
    final CarLinkScenario scenario;

    StartState(CarLinkScenario scenario) {
        scenario.super();
        this.scenario = scenario;
    }

    @Override
    public void onStateEnter() {
        scenario.scenarioUi.cancelHotspotInfo();
        scenario.changeState(scenario.installState);
    }

    @Override
    public String getName() {
        return "s.start";
    }
}
