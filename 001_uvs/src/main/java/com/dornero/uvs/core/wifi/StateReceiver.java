package com.dornero.uvs.core.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Routes the three local broadcast actions registered in init to the manager. Any other action is
 * ignored.
 */
class ActionReceiver extends BroadcastReceiver {

    final HotspotStateManager manager;

    ActionReceiver(HotspotStateManager hotspotStateManager) {
        this.manager = hotspotStateManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("onSuccessManualApControl")) {
            manager.onManualSuccess();
        } else if (action.equals("onFailManualApControl")) {
            manager.onManualFail("fail");
        } else if (action.equals("onRefreshHotspotInfo")) {
            manager.onRefresh();
        }
    }
}
