/*
 * Handles the period while a sink is connected on the hotspot path. Entering dismisses any popup
 * and sets vendor state 2. A disconnect returns to the ready state. A timeout, or a hotspot
 * turning off outside direct mode, goes through finishServer to the no-UVS state and shows a popup
 * or toast. The manufacturer button is passed on as a local broadcast.
 */
package com.dornero.uvs.carlink.scenario;

import android.content.Intent;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.carlink.R;
import com.dornero.uvs.core.log.CrashLogger;

class ConnectState extends CarLinkScenario.DefaultScenarioState {
    final CarLinkScenario scenario;

    ConnectState(CarLinkScenario scenario) {
        scenario.super();
        this.scenario = scenario;
    }

    /**
     * Shared by the timeout and hotspot-off paths. It dismisses the popup, calls
     * engineControl.startServer, then moves to noUvsState; each caller shows its own message
     * afterwards.
     */
    private void finishServer() {
        CrashLogger.logVerbose("ui-sce-uvs.s.connect", "StateUVSConnect.finish_server");
        scenario.scenarioUi.dismissPopupIfVisible();

        scenario.engineControl.startServer();

        scenario.changeState(scenario.noUvsState);
    }

    @Override
    public void onStateEnter() {
        scenario.scenarioUi.dismissPopupIfVisible();
        CarlinkManager.getInstance().setVendorState(2);
    }

    @Override
    public void onUvsTimeout() {
        finishServer();
        scenario.scenarioUi.showHotspotOffPopup();
    }

    @Override
    public void onUvsDisconnect(int info) {
        CrashLogger.logVerbose("ui-sce-uvs.s.connect", " onUVSDisconnect >> reason:" + info);
        scenario.changeState(scenario.readyState);
    }

    @Override
    public void onNetworkDisabled(int info) {
        // When direct mode is requested, a hotspot-off event is ignored here.
        if (!scenario.isDirectModeRequested()) {
            finishServer();
            scenario.scenarioUi.showNotificationResource(R.string.start_with_no_uvs_hotspot_off, Toast.LENGTH_LONG);

        }
    }

    @Override
    public void onManufacturerButtonClicked() {
        LocalBroadcastManager.getInstance(scenario.context)
                .sendBroadcast(new Intent("ManufacturerMainButton"));
    }

    @Override
    public String getName() {
        return "s.connect";
    }
}
