package com.dornero.uvs.core.wifi;

class TimedState extends HotspotStateManager.BaseState {

    final HotspotStateManager manager;

    TimedState(HotspotStateManager hotspotStateManager) {
        hotspotStateManager.super();
        this.manager = hotspotStateManager;
    }

    @Override
    public void onEnter() {
        // If no result comes within 10 s, the retry message arrives as onToggle(true), which
        // clears pending and disconnects.
        manager.machine.scheduleRetry(10000);

        manager.refreshState();
    }

    @Override
    public void onResult(HotspotInfo hotspotInfo) {
        // Cancelled first so that the retry cannot fire after a result.
        manager.machine.cancelRetry();

        manager.machine.setResult(hotspotInfo);
        manager.saveHotspotConfig(hotspotInfo);
        manager.setPending(true);

        transitionTo(manager.waitingState);
    }

    @Override
    public void onToggle(boolean isActive) {
        manager.setPending(false);
        transitionTo(manager.disconnectState);
    }
}
