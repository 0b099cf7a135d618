/*
 * After asking the manager to check the hotspot, waits up to 10 s for info. A result is stored and
 * saved, and leads to disabledState with busy set; the timeout leads to activeState2.
 */
package com.dornero.uvs.core.wifi;

class ErrorState extends HotspotManager.BaseState {

    final HotspotManager manager;

    ErrorState(HotspotManager hotspotManager) {
        hotspotManager.super();
        this.manager = hotspotManager;
    }

    @Override
    public void onEnter() {
        // If no result comes within 10 s, the retry message arrives as onEnabled(true), which
        // clears pending and disconnects.
        manager.stateMachine.scheduleLongTimeout(10000);

        manager.checkHotspotState();
    }

    @Override
    public void onInfo(HotspotInfo hotspotInfo) {
        // Cancelled first so the timer cannot fire after the result has been accepted.
        manager.stateMachine.cancelLongTimeout();

        manager.stateMachine.setInfo(hotspotInfo);
        manager.saveHotspotInfo(hotspotInfo);
        manager.setBusy(true);

        setState(manager.disabledState);
    }

    @Override
    public void onEnabled(boolean isActive) {
        // isActive is not read; any call clears busy and moves to activeState2.
        manager.setBusy(false);
        setState(manager.activeState2);
    }
}
