package com.dornero.uvs.core.wifi;

import com.dornero.uvs.core.accessibility.TopActivityAccessibility;

class ManualStartState extends HotspotStateManager.BaseState {

    final HotspotStateManager manager;

    ManualStartState(HotspotStateManager hotspotStateManager) {
        hotspotStateManager.super();
        this.manager = hotspotStateManager;
    }

    @Override
    public void onResult(HotspotInfo hotspotInfo) {
        super.onResult(hotspotInfo);
    }

    @Override
    public void onEnter() {
        // A false result means the AP was not turned off here, so the accessibility service takes
        // over. Otherwise a refresh is requested.
        boolean isStopped = manager.apController.setApEnabled(false);
        if (!isStopped) {
            TopActivityAccessibility.postWork(new OreoHotspotController(0));
        } else {
            manager.hotspotDelayer.requestRefresh();
        }
    }

    /**
     * An off state arrives as onConnected.
     */
    @Override
    public void onConnected() {
        transitionTo(manager.timedState);
    }
}
