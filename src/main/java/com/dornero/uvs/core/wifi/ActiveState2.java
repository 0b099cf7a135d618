/*
 * Pass-through state: entering it calls disable on the HotspotStateManager singleton and moves
 * straight on to enabledState.
 */
package com.dornero.uvs.core.wifi;

class ActiveState2 extends HotspotManager.BaseState {

    final HotspotManager manager;

    ActiveState2(HotspotManager hotspotManager) {
        hotspotManager.super();
        this.manager = hotspotManager;
    }

    @Override
    public void onEnter() {
        HotspotStateManager.getInstance().disable();
        setState(manager.enabledState);
    }
}
