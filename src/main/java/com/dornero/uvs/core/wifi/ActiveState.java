/*
 * State for a running hotspot: on entry it marks the machine's info as enabled and hands it to
 * HotspotStateManager; stop, cancel and error events move it on.
 */
package com.dornero.uvs.core.wifi;

import com.dornero.uvs.core.accessibility.TopActivityAccessibility;
import com.dornero.uvs.core.utils.DeviceUtil;

class ActiveState extends HotspotManager.BaseState {

    final HotspotManager manager;

    ActiveState(HotspotManager hotspotManager) {
        hotspotManager.super();
        this.manager = hotspotManager;
    }

    @Override
    public void onEnter() {
        HotspotInfo hotspotInfo = manager.stateMachine.getInfo();
        hotspotInfo.setEnabled(true);
        HotspotStateManager.getInstance().setState(hotspotInfo);
    }
    @Override
    public void onIdle() {
        manager.dispatcher.scheduleStateCheck();
    }
    @Override
    public void onStart() {
        // If setHotspotEnabled reports failure, the stop is handed to the accessibility service
        // with code 0.
        boolean isStopped = manager.hotspotController.setHotspotEnabled(false);
        if (!isStopped) {
            TopActivityAccessibility.postWork(new HotspotControllerOreo(0));
        }
    }
    @Override
    public void onCancel2() {
        // The saved config is cleared before the next state is chosen: Android Q or later on
        // devices matched by the manufacturer check go to errorState, others to openingState.
        manager.clearSavedConfig();
        if (DeviceUtil.isQOrLater() && DeviceUtil.ManufacturerCheck.isSamsung()) {
            setState(manager.errorState);
        } else {
            setState(manager.openingState);
        }
    }
    @Override
    public void onDisable() {
        HotspotStateManager.getInstance().notifyAllListeners();
    }
    @Override
    public void onCancel() {
        // An off state arrives as onCancel and ends the connection.
        setState(manager.activeState2);
    }

    @Override
    public void onError() {
        // Handled the same way as onCancel.
        setState(manager.activeState2);
    }
}
