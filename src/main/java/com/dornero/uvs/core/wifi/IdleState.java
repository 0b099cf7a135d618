/*
 * State held in the manager's enabledState field; its only reaction is to move to errorState on
 * onIdle, and entering it does nothing.
 */
package com.dornero.uvs.core.wifi;

class IdleState extends HotspotManager.BaseState {
    final HotspotManager manager;

    IdleState(HotspotManager manager) {
        manager.super();
        this.manager = manager;
    }

    @Override
    public void onIdle() {
        setState(manager.errorState);
    }

    @Override
    public void onEnter() {
    }
}
