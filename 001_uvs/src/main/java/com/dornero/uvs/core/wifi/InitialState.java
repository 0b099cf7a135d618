package com.dornero.uvs.core.wifi;

class IdleState extends HotspotStateManager.BaseState {

    final HotspotStateManager manager;

    IdleState(HotspotStateManager hotspotStateManager) {
        hotspotStateManager.super();
        this.manager = hotspotStateManager;
    }

    @Override
    public void onEnter() {
        // Asks for a refresh so the current hotspot state is reported. Either an on or an off
        // report then moves to opening.
        manager.hotspotDelayer.requestRefresh();
    }

    @Override
    public void onTimeout() {
        transitionTo(manager.openingState);
    }

    @Override
    public void onConnected() {
        transitionTo(manager.openingState);
    }
}
