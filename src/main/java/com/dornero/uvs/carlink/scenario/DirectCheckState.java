/*
 * Gates direct mode on permissions. With all permissions present it moves to DirectState.
 * Otherwise it reports a test update, marks a pending restart and falls back to the regular start
 * flow.
 */
package com.dornero.uvs.carlink.scenario;

import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.carlink.control_interface.CarLinkStatusReporter;

class DirectCheckState extends CarLinkScenario.DefaultScenarioState {
    final CarLinkScenario scenario;

    DirectCheckState(CarLinkScenario scenario) {
        scenario.super();
        this.scenario = scenario;
    }

    @Override
    public void onStateEnter() {
        if (scenario.isPermissionMissing()) {
            CarLinkStatusReporter.reportTestUpdate(scenario.context);
            // restoreScenarioState consumes this mark later and then re-enters this state once the
            // engine is ready.
            CarlinkManager.getInstance().markPendingRestart();
            // permissions are missing: go through the regular start so the UI can request them
            scenario.changeState(scenario.startState);
        } else {
            scenario.changeState(scenario.directState);
        }
    }

    @Override
    public String getName() {
        return "s.chk_direct";
    }
}
