/*
 * Ensures the engine is running and ready before the saved or initial scenario state is restored.
 * Depending on engine status on entry, it restores at once, polls every 100 ms through
 * engineHandler, or starts the engine, begins call-state listening and then polls. Each poll
 * arriving through onEngineCheck either restores or schedules another poll.
 */
package com.dornero.uvs.carlink.scenario;

import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.carlink.util.CallStateMonitor;
import com.dornero.uvs.carlink.carmode.CarModeControl;
import com.dornero.uvs.core.log.CrashLogger;

class EngineReadyState extends CarLinkScenario.DefaultScenarioState {
    final CarLinkScenario scenario;

    EngineReadyState(CarLinkScenario scenario) {
        scenario.super();
        this.scenario = scenario;
    }

    /**
     * Posts message 1 to engineHandler after 100 ms; engineHandler forwards it to
     * stateHandler.onEngineCheck.
     */
    void scheduleEngineCheck() {
        scenario.engineHandler.sendEmptyMessageDelayed(1, 100);
    }

    /**
     * Connect callbacks are ignored because readiness is detected by polling.
     */
    @Override
    public void onEngineConnect() {
        CrashLogger.logVerbose("ui-sce-uvs", "ignore engine connect");
    }

    @Override
    public void onStateEnter() {
        CallStateMonitor callState = CallStateMonitor.getInstance();

        if (scenario.engineControl.isReady()) {
            // Even with the engine ready, an idle call state with car mode off exits the launcher
            // and skips the restore. This check runs on entry only, not when a later poll finds
            // the engine ready.
            if (callState.isCallIdle() && !CarModeControl.getInstance().isCarModeActive()) {
                CrashLogger.logNotice("ui-sce-uvs.s.chk_ready", "carmode is already off. run handleExitLauncher");
                scenario.mainActivity.handleExitLauncher();
                return;
            }
            CrashLogger.logVerbose("ui-sce-uvs.s.chk_ready", "StateCheckEngineReady.onStateEnter - engine ready, start Scenario.");
            scenario.restoreScenarioState();
        } else if (scenario.engineControl.isConnected()) {
            CrashLogger.logVerbose("ui-sce-uvs.s.chk_ready", "StateState.onStateEnter - engine is not ready");
            scheduleEngineCheck();
        } else {
            CrashLogger.logVerbose("ui-sce-uvs.s.chk_ready", "StateCheckEngineReady.onStateEnter - start engine.");
            // Vendor state 3 is set only on this engine-start branch.
            CarlinkManager.getInstance().setVendorState(3);
            scenario.engineControl.startEngine();
            scheduleEngineCheck();

            callState.startListening();
        }
    }

    @Override
    public void onEngineCheck() {
        // No retry limit: polling continues at 100 ms intervals until isReady returns true.
        if (scenario.engineControl.isReady()) {
            CrashLogger.logVerbose("ui-sce-uvs.s.chk_ready", "StateCheckEngineReady.onEngineCheck - start Scenario.");
            scenario.restoreScenarioState();
        } else {
            CrashLogger.logVerbose("ui-sce-uvs.s.chk_ready", "StateCheckEngineReady.onEngineCheck - recheck ");
            scheduleEngineCheck();
        }
    }

    @Override
    public String getName() {
        return "s.chk_ready";
    }
}
