/*
 * Idle USB state after a sink disconnect. Entering clears dialogs and sets vendor state 0, and a
 * new sink connect returns to UsbConnectState.
 */
package com.dornero.uvs.carlink.scenario;

import com.dornero.uvs.carlink.CarlinkManager;

class UsbNoUvsState extends CarLinkScenario.DefaultScenarioState {
    final CarLinkScenario scenario;

    UsbNoUvsState(CarLinkScenario scenario) {
        scenario.super();
        this.scenario = scenario;
    }

    @Override
    public void onStateEnter() {
        scenario.scenarioUi.clearDialogs();
        CarlinkManager.getInstance().setVendorState(0);
    }

    @Override
    public void onUvsConnect() {
        scenario.changeState(scenario.usbConnectState);
    }

    @Override
    public String getName() {
        return "s.usb.no_uvs";
    }

    /**
     * Empty override, so button clicks in this state are dropped without the default log.
     */
    @Override
    public void onManufacturerButtonClicked() {
    }
}
