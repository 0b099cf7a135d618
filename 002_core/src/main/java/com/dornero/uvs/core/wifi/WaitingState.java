/*
 * Enables the AP and waits up to 10 s for the debounced on report, which arrives as onTimeout and
 * leads to connectedState. The timer firing (as onRetry) or a toggle clears pending and goes to
 * disconnectState instead.
 */
package com.dornero.uvs.core.wifi;

class WaitingState extends HotspotStateManager.BaseState {

    final HotspotStateManager manager;

    WaitingState(HotspotStateManager hotspotStateManager) {
        hotspotStateManager.super();
        this.manager = hotspotStateManager;
    }

    @Override
    public void onEnter() {
        // The timer is armed before enabling, so a slow or failed start still ends after 10 s.
        manager.machine.scheduleTimeout(10000);
        manager.apController.setApEnabled(true);

        manager.hotspotDelayer.requestRefresh();
    }

    @Override
    public void onTimeout() {
        manager.machine.cancelTimeout();
        transitionTo(manager.connectedState);
    }

    @Override
    public void onToggle(boolean isActive) {
        manager.setPending(false);
        transitionTo(manager.disconnectState);
    }

    @Override
    public void onRetry() {
        manager.setPending(false);
        transitionTo(manager.disconnectState);
    }
}
