/*
 * Connected state of the USB path. Entering dismisses popups, sets vendor state 2 and enables the
 * main fragment; a disconnect disables the fragment again before moving to UsbNoUvsState. The
 * manufacturer button is sent as a local broadcast, as in ConnectState.
 */
package com.dornero.uvs.carlink.scenario;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dornero.uvs.carlink.CarlinkManager;

class UsbConnectState extends CarLinkScenario.DefaultScenarioState {
    final CarLinkScenario scenario;

    UsbConnectState(CarLinkScenario scenario) {
        scenario.super();
        this.scenario = scenario;
    }

    @Override
    public void onStateEnter() {
        scenario.scenarioUi.dismissPopupIfVisible();

        CarlinkManager.getInstance().setVendorState(2);
        scenario.mainActivity.setMainFragmentEnabled(true);
    }

    @Override
    public void onManufacturerButtonClicked() {
        LocalBroadcastManager.getInstance(scenario.context)
                .sendBroadcast(new Intent("ManufacturerMainButton"));
    }

    @Override
    public void onUvsDisconnect(int info) {
        // Disabled before the transition, so the fragment is already off when UsbNoUvsState is
        // entered.
        scenario.mainActivity.setMainFragmentEnabled(false);
        scenario.changeState(scenario.usbNoUvsState);
    }

    @Override
    public String getName() {
        return "s.usb.connect";
    }
}
