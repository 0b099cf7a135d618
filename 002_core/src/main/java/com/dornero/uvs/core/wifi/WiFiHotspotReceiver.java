/*
 * A BroadcastReceiver that, once registered on the given context, listens for the hotspot state
 * broadcast. It reports true to the HotspotListener when the hotspot is enabled, and false when it
 * is disabling, disabled or has failed.
 */
package com.dornero.uvs.core.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class WiFiHotspotReceiver extends BroadcastReceiver {
    private Context context = null;
    private HotspotListener listener;
    boolean registered = false;

    public interface HotspotListener {
        void onHotspotStateChanged(boolean bStarted);
    }

    public WiFiHotspotReceiver(Context context, HotspotListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void register() {
        // The flag keeps repeated register calls from adding the same receiver twice.
        if (!registered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
            context.registerReceiver(this, filter);
            registered = true;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
            // If the extra is missing, -2 is returned, which falls to the default branch and is
            // ignored.
            int state = intent.getIntExtra("wifi_state", -2);
            // hotspot states: 10 disabling, 11 disabled, 12 enabling, 13 enabled, 14 failed
            switch (state) {
                case 10:
                case 11:
                case 14:
                    listener.onHotspotStateChanged(false);
                    break;
                // Enabling (12) is passed over, so the listener hears only finished transitions
                // and disabling or failure.
                case 12:
                    break;
                case 13:
                    listener.onHotspotStateChanged(true);
                    break;
                default:
                    break;
            }
        }
    }
}
