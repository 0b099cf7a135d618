/*
 * Maps three local broadcast actions to HotspotManager calls: manual success marks it ready,
 * manual failure clears the hotspot with "fail", and a refresh request stops the state machine.
 * HotspotStateManager broadcasts these same action strings, and any other action is ignored.
 */
package com.dornero.uvs.core.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class StateReceiver extends BroadcastReceiver {

    final HotspotManager manager;

    StateReceiver(HotspotManager hotspotManager) {
        this.manager = hotspotManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("onSuccessManualApControl")) {
            manager.markReady();
        } else if (action.equals("onFailManualApControl")) {
            manager.onHotspotCleared("fail");
        } else if (action.equals("onRefreshHotspotInfo")) {
            manager.stopStateMachine();
        }
    }
}
