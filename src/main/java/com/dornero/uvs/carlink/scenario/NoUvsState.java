/*
 * Idle state on the hotspot path while no sink is connected. Entering clears dialogs, sets vendor
 * state 0, and moves to the USB ready state if a USB accessory is connected. A network-enabled
 * event either warns about a non-WPA2 hotspot and stays here, or starts the source server and goes
 * to ready. The manufacturer button retries the hotspot path through StartWifiState.
 */
package com.dornero.uvs.carlink.scenario;

import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.core.utils.DeviceUtil;
import com.dornero.uvs.core.wifi.HotspotManager;

class NoUvsState extends CarLinkScenario.DefaultScenarioState {
    final CarLinkScenario scenario;

    NoUvsState(CarLinkScenario scenario) {
        scenario.super();
        this.scenario = scenario;
    }

    @Override
    public void onStateEnter() {
        scenario.scenarioUi.clearDialogs();
        CarlinkManager.getInstance().setVendorState(0);
        if (scenario.isUsbAttached()) {
            scenario.changeState(scenario.usbReadyState);
        }
    }

    @Override
    public void onNetworkEnabled() {
        if (!scenario.isHotspotWpa2()) {
            if (DeviceUtil.isSamsungPie()) {
                scenario.scheduleBlockScreenCheck();
            } else {
                scenario.scenarioUi.showWpa2Popup();
            }

            // The hotspot manager state is reset before re-entering this state, as
            // WaitHotspotState does on the same condition.
            HotspotManager.getInstance().resetState();
            scenario.changeState(scenario.noUvsState);
        } else {
            scenario.engineControl.startSourceAsServer(0, false);
            scenario.scenarioUi.showHotspotInfoPopup();
            scenario.changeState(scenario.readyState);
        }
    }

    @Override
    public void onManufacturerButtonClicked() {
        scenario.changeState(scenario.startWifiState);
    }

    @Override
    public void onAoaAttached(String manufacturer, String model) {
        scenario.changeState(scenario.usbReadyState);
    }

    @Override
    public String getName() {
        return "s.no_uvs";
    }
}
