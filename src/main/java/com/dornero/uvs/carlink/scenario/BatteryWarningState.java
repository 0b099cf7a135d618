/*
 * Shows the low-battery warning on entry and stores the user's answer in preferences. Yes closes
 * the connection. No stores low-battery value 2 and continues to the engine-ready state.
 */
package com.dornero.uvs.carlink.scenario;

class BatteryWarningState extends CarLinkScenario.DefaultScenarioState {
    final CarLinkScenario scenario;

    BatteryWarningState(CarLinkScenario scenario) {
        scenario.super();
        this.scenario = scenario;
    }

    @Override
    public void onStateEnter() {
        scenario.scenarioUi.showBatteryWarning();
    }

    @Override
    public void onBatteryWarningYes(boolean noMorePopup) {
        // Ticking the no-more-popup box also clears the action value. In both answers the
        // action-set flag mirrors that box, and the no-set flag tells the two answers apart.
        if (noMorePopup) {
            scenario.preferences.setLowBatteryActionValue(false);
        }

        scenario.preferences.setLowBatteryActionSet(noMorePopup);
        scenario.preferences.setLowBatteryActionNoSet(false);
        scenario.closeForLowBattery();
    }

    @Override
    public void onBatteryWarningNo(boolean noMorePopup) {
        if (noMorePopup) {
            scenario.preferences.setLowBatteryActionValue(false);
        }

        scenario.preferences.setLowBatteryActionSet(noMorePopup);
        scenario.preferences.setLowBatteryActionNoSet(true);
        scenario.preferences.setLowBatteryValue(2);
        scenario.changeState(scenario.engineReadyState);
    }

    @Override
    public String getName() {
        return "s.batt_warning";
    }
}
