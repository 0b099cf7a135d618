/*
 * Entry state of the USB path chosen by restoreScenarioState. If UsbAoaManager already reports a
 * connection it moves to UsbReadyState at once; otherwise it waits for an accessory-attached event
 * to do the same.
 */
package com.dornero.uvs.carlink.scenario;

import com.dornero.uvs.core.log.CrashLogger;
import com.dornero.uvs.core.transport.UsbAoaManager;

class UsbCheckState extends CarLinkScenario.DefaultScenarioState {
    final CarLinkScenario scenario;

    UsbCheckState(CarLinkScenario scenario) {
        scenario.super();
        this.scenario = scenario;
    }

    @Override
    public void onStateEnter() {
        if (UsbAoaManager.getInstance().isConnected()) {
            CrashLogger.logVerbose("ui-sce-uvs.s.usb.check", "already UsbAttached");
            scenario.changeState(scenario.usbReadyState);
        }
    }

    /**
     * There is no detach handler, so a detach in this state falls to the default log.
     */
    @Override
    public void onAoaAttached(String manufacturer, String model) {
        CrashLogger.logVerbose("ui-sce-uvs.s.usb.check", "onAoaAttached");
        scenario.changeState(scenario.usbReadyState);
    }

    @Override
    public String getName() {
        return "s.usb.check";
    }
}
