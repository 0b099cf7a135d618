/*
 * Starting state: entering it schedules a state check through the dispatcher, and onDisable or
 * onCancel moves it to enabledState; other events keep the BaseState defaults.
 */
package com.dornero.uvs.core.wifi;

class InitialState extends HotspotManager.BaseState {

    final HotspotManager manager;

    InitialState(HotspotManager hotspotManager) {
        hotspotManager.super();
        this.manager = hotspotManager;
    }

    @Override
    public void onEnter() {
        manager.dispatcher.scheduleStateCheck();
    }

    @Override
    public void onDisable() {
        setState(manager.enabledState);
    }

    @Override
    public void onCancel() {
        setState(manager.enabledState);
    }
}
