/*
 * On entry tries to switch the hotspot off. If the stop fails, it is handed to the accessibility
 * service with code 0; if it succeeds, a state check is scheduled. The resulting off report then
 * moves the machine to errorState.
 */
package com.dornero.uvs.core.wifi;

import com.dornero.uvs.core.accessibility.TopActivityAccessibility;

class OpeningState extends HotspotManager.BaseState {

    final HotspotManager manager;

    OpeningState(HotspotManager hotspotManager) {
        hotspotManager.super();
        this.manager = hotspotManager;
    }

    @Override
    public void onInfo(HotspotInfo hotspotInfo) {
        // Only defers to the BaseState handler.
        super.onInfo(hotspotInfo);
    }

    @Override
    public void onEnter() {
        boolean isStopped = manager.hotspotController.setHotspotEnabled(false);
        if (!isStopped) {
            TopActivityAccessibility.postWork(new HotspotControllerOreo(0));
        } else {
            manager.dispatcher.scheduleStateCheck();
        }
    }

    /**
     * An off state arrives as onCancel.
     */
    @Override
    public void onCancel() {
        setState(manager.errorState);
    }
}
