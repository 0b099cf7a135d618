/*
 * Decides before the engine starts whether the battery allows the session to go on. A charging
 * device, or a level above the low threshold, moves on to the engine-ready state.
 */
package com.dornero.uvs.carlink.scenario;

class BatteryState extends CarLinkScenario.DefaultScenarioState {
    final CarLinkScenario scenario;

    BatteryState(CarLinkScenario scenario) {
        scenario.super();
        this.scenario = scenario;
    }

    @Override
    public void onStateEnter() {
        if (scenario.isPowerConnected()) {
            scenario.changeState(scenario.engineReadyState);
        } else if (scenario.isBatteryLow()) {
            // When the battery is low and unplugged, the calculator's result decides the next
            // step. A result of 0 continues, 1 asks the user through the warning state, and any
            // other value closes with the low-battery notice.
            int value = LowBatteryStateCalculator.computeBatteryState(scenario.preferences, false);
            if (value == 0) {
                scenario.changeState(scenario.engineReadyState);
            } else if (value == 1) {
                scenario.changeState(scenario.batteryWarningState);
            } else {
                scenario.closeForLowBattery();
            }
        } else {
            scenario.changeState(scenario.engineReadyState);
        }
    }

    @Override
    public String getName() {
        return "s.chk_battery";
    }
}
