/*
 * Waits for the ready event: onReady moves to timedState, entering does nothing, and other events
 * keep the BaseState defaults.
 */
package com.dornero.uvs.core.wifi;

class OpeningState extends HotspotStateManager.BaseState {

    final HotspotStateManager manager;

    OpeningState(HotspotStateManager hotspotStateManager) {
        hotspotStateManager.super();
        this.manager = hotspotStateManager;
    }

    @Override
    public void onReady() {
        transitionTo(manager.timedState);
    }

    @Override
    public void onEnter() {

    }
}
