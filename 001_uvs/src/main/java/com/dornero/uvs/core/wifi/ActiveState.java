package com.dornero.uvs.core.wifi;

import com.dornero.uvs.core.accessibility.TopActivityAccessibility;
import com.dornero.uvs.core.utils.AndroidVersions;

class ConnectedState extends HotspotStateManager.BaseState {

    final HotspotStateManager manager;

    ConnectedState(HotspotStateManager hotspotStateManager) {
        hotspotStateManager.super();
        this.manager = hotspotStateManager;
    }

    @Override
    public void onEnter() {
        // Marks the stored result object itself enabled before publishing it.
        HotspotInfo hotspotInfo = manager.machine.getResult();
        hotspotInfo.setEnabled(true);
        WifiStateDispatcher.getInstance().setState(hotspotInfo);
    }
    @Override
    public void onReady() {
        manager.hotspotDelayer.requestRefresh();
    }
    @Override
    public void onApFailed() {
        boolean isStopped = manager.apController.setApEnabled(false);
        if (!isStopped) {
            TopActivityAccessibility.postWork(new OreoHotspotController(0));
        }
    }
    @Override
    public void onStart() {
        // Preferences are committed before leaving. Samsung on Q or later goes straight to timed;
        // other devices go through manual start first.
        manager.applyPending();
        if (AndroidVersions.isQOrLater() && AndroidVersions.manufacturer.isSamsungDevice()) {
            transitionTo(manager.timedState);
        } else {
            transitionTo(manager.manualStartState);
        }
    }
    @Override
    public void onTimeout() {
        // An on state arriving here only republishes.
        WifiStateDispatcher.getInstance().refresh();
    }
    @Override
    public void onConnected() {
        // An off state arrives as onConnected and ends the connection.
        transitionTo(manager.disconnectState);
    }

    @Override
    public void onStop() {
        transitionTo(manager.disconnectState);
    }
}
