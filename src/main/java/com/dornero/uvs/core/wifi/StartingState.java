/*
 * Held in the manager's disabledState field, it turns the hotspot on when entered and then waits.
 * A delayed on-report moves to activeState, while the 10-second timeout or an onEnabled event
 * clears the busy flag and moves to activeState2.
 */
package com.dornero.uvs.core.wifi;

class StartingState extends HotspotManager.BaseState {
    final HotspotManager manager;

    StartingState(HotspotManager manager) {
        manager.super();
        this.manager = manager;
    }

    @Override
    public void onEnter() {
        // The timeout raises onReady unless onDisable cancels it first, and scheduleStateCheck
        // makes the dispatcher repeat its last report after 100 ms.
        manager.stateMachine.scheduleTimeout(10000);
        manager.hotspotController.setHotspotEnabled(true);
        manager.dispatcher.scheduleStateCheck();
    }

    @Override
    public void onDisable() {
        manager.stateMachine.cancelTimeout();
        setState(manager.activeState);
    }

    @Override
    public void onEnabled(boolean enabled) {
        manager.setBusy(false);
        setState(manager.activeState2);
    }

    @Override
    public void onReady() {
        manager.setBusy(false);
        setState(manager.activeState2);
    }
}
