/*
 * Picks the first real step after start. If ScenarioManager determines a scenario other than NONE,
 * the starter activity is shown and the state machine stops here. Otherwise an already started
 * engine or a pending direct-mode restart skips the battery check and goes to the engine-ready
 * state, and a fresh start goes to the battery check.
 */
package com.dornero.uvs.carlink.scenario;

import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.carlink.starter.ScenarioManager;
import com.dornero.uvs.core.log.CrashLogger;

class InstallState extends CarLinkScenario.DefaultScenarioState {
    final CarLinkScenario scenario;

    InstallState(CarLinkScenario scenario) {
        scenario.super();
        this.scenario = scenario;
    }

    @Override
    public void onStateEnter() {

        final ScenarioManager checker = new ScenarioManager(scenario.mainActivity.getApplication());
        final ScenarioManager.ScenarioType type = checker.determineScenario(null);
        if (type != ScenarioManager.ScenarioType.NONE) {
            CrashLogger.logVerbose("ui-sce-uvs.s.c_install", "run Starter");
            scenario.mainActivity.showStarterActivity();
            return;
        }

        // isPendingRestart is only read here; restoreScenarioState consumes the flag later.
        if (scenario.engineControl.isStarted() || CarlinkManager.getInstance().isPendingRestart()) {
            CrashLogger.logVerbose("ui-sce-uvs.s.c_install", "StateCheckInstall isServiceBound() = " + scenario.engineControl.isStarted()
                    + " getDriectModeRequested() = " + CarlinkManager.getInstance().isPendingRestart());

            scenario.changeState(scenario.engineReadyState);
        } else {
            scenario.changeState(scenario.batteryState);
        }
    }

    @Override
    public String getName() {
        return "s.c_install";
    }
}
