package com.dornero.uvs.core.wifi;

class DisconnectState extends HotspotStateManager.BaseState {

    final HotspotStateManager manager;

    DisconnectState(HotspotStateManager hotspotStateManager) {
        hotspotStateManager.super();
        this.manager = hotspotStateManager;
    }

    @Override
    public void onEnter() {
        WifiStateDispatcher.getInstance().disable();
        // Moves on at once, so disconnect is never a resting state.
        transitionTo(manager.openingState);
    }
}
