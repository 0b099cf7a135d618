/*
 * A BroadcastReceiver that turns hotspot and Wi-Fi state broadcasts into NetworkStateListener
 * calls. For the hotspot, only the settled states are reported: disabled (11) gives false and
 * enabled (13) gives true, while transitional and failed states are ignored and unknown values are
 * logged. For Wi-Fi, only disabled and enabled are reported. The listener is read without a null
 * check, so it must be assigned before any broadcast is delivered.
 */
package com.dornero.uvs.core.utils.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

public class NetworkDeviceState extends BroadcastReceiver {

    public interface NetworkStateListener {

        void onWifiStateChanged(boolean enabled);

        void onApStateChanged(boolean enabled);
    }

    NetworkStateListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
            int state = intent.getIntExtra("wifi_state", -2);
            // hotspot states: 10 disabling, 11 disabled, 12 enabling, 13 enabled, 14 failed
            switch (state) {
                case 10:
                case 12:
                // Unlike WiFiHotspotReceiver, a failed hotspot (14) produces no callback here.
                case 14:
                    break;
                case 11:
                    listener.onApStateChanged(false);
                    break;
                case 13:
                    listener.onApStateChanged(true);
                    break;
                default:
                    Log.e("NetworkDeviceState", "unknown state value : " + state);
                    break;
            }
        } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            // WIFI_STATE_UNKNOWN, enabling and disabling match no case and are ignored silently.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

            switch (state) {
                case WifiManager.WIFI_STATE_DISABLED:
                    listener.onWifiStateChanged(false);
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    listener.onWifiStateChanged(true);
                    break;
            }
        }
    }

}
