/*
 * Starts the source server for USB on entry, then waits. A sink connect moves to UsbConnectState,
 * and an accessory detach calls engineControl.startServer and falls back to UsbNoUvsState.
 */
package com.dornero.uvs.carlink.scenario;

import com.dornero.uvs.core.log.CrashLogger;

class UsbReadyState extends CarLinkScenario.DefaultScenarioState {
    final CarLinkScenario scenario;

    UsbReadyState(CarLinkScenario scenario) {
        scenario.super();
        this.scenario = scenario;
    }

    private void startSourceAsServer(int version) {
        scenario.engineControl.startSourceAsServer(version, false);
    }

    private void finishServer() {
        CrashLogger.logVerbose("ui-sce-uvs", "finish_server");
        scenario.engineControl.startServer();
        scenario.changeState(scenario.usbNoUvsState);
    }

    @Override
    public void onStateEnter() {
        // Uses version 1 here, where the Wi-Fi paths pass 0.
        startSourceAsServer(1);
    }

    @Override
    public void onUvsConnect() {
        scenario.changeState(scenario.usbConnectState);
    }

    @Override
    public void onAoaDetached() {
        finishServer();
    }

    @Override
    public String getName() {
        return "s.usb.ready";
    }
}
