/*
 * Starts direct mode once its preconditions hold, checked in this order. Low battery reports and
 * closes. A direct-mode request starts the server at once. An enabled WPA2 hotspot starts it, an
 * enabled non-WPA2 hotspot reports and closes, and a disabled hotspot goes to
 * DirectPrepareHotspotState. Once the engine reports the source started, the state reports running
 * and moves to the ready state.
 */
package com.dornero.uvs.carlink.scenario;

import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.carlink.control_interface.CarLinkStatusReporter;
import com.dornero.uvs.core.EngineStatus;
import com.dornero.uvs.core.PowerMonitor;
import com.dornero.uvs.core.log.CrashLogger;
import com.dornero.uvs.core.wifi.HotspotInfo;
import com.dornero.uvs.core.wifi.HotspotStateManager;

class DirectState extends CarLinkScenario.DefaultScenarioState {
    final CarLinkScenario scenario;

    DirectState(CarLinkScenario scenario) {
        scenario.super();
        this.scenario = scenario;
    }

    @Override
    public void onStateEnter() {
        // Read before the battery check, although only the hotspot branches use it.
        HotspotInfo info = HotspotStateManager.getInstance().getState();
        if (scenario.isBatteryLow()) {
            CrashLogger.logTrace("ui-sce-uvs.s.direct", "Cannot start CarLink because battery is low");
            CarLinkStatusReporter.reportLowBattery(scenario.context, PowerMonitor.getBatteryLevel(scenario.context));
            scenario.closeForLowBattery();
        } else if (scenario.isDirectModeRequested()) {
            CrashLogger.logVerbose("ui-sce-uvs.s.direct", "FineDrive - start Direct mode without checking whether mode is WPA2 or not");
            startDirectModeServer();
        } else if (info.isEnabled()) {
            if (info.isWpa2Psk()) {
                startDirectModeServer();
            } else {
                CrashLogger.logTrace("ui-sce-uvs.s.direct", "Cannot start CarLink because Hotspot is off or is not WPA2");
                CarLinkStatusReporter.reportNoHotspot(scenario.context);
                scenario.requestClose();
            }
        } else {
            CrashLogger.logVerbose("ui-sce-uvs.s.direct", "prepare hotspot!!!");
            scenario.changeState(scenario.directPrepareHotspotState);
        }
    }

    /**
     * Sets the hide-launcher flag before starting the source, so ReadyState.recheckHotspot and
     * exitScenario treat the session as direct mode. The source starts with version 0 and a second
     * argument of true, unlike the false used on the normal Wi-Fi path.
     */
    private void startDirectModeServer() {
        CrashLogger.logVerbose("ui-sce-uvs.s.direct", "startDirectModeServer");
        EngineStatus.getInstance().setHidden(true);
        CarLinkStatusReporter.reportInfo(scenario.context, HotspotStateManager.getInstance().getState());
        CarlinkManager.getInstance().setHideLauncher(true);
        scenario.engineControl.startSourceAsServer(0, true);
    }

    @Override
    public void onSourceDirectStart() {
        CrashLogger.logVerbose("ui-sce-uvs.s.direct", "onSourceDirectStart");
        CarLinkStatusReporter.reportRunning(scenario.context);
        // ReadyState re-checks the hotspot on entry. It closes if the hotspot no longer qualifies
        // and direct mode was not requested.
        scenario.changeState(scenario.readyState);
    }

    @Override
    public String getName() {
        return "s.direct";
    }
}
