package com.dornero.uvs.core.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

/**
 * Gives the class of the callback that ConnectivityManager.startTethering takes. Its int
 * constructor takes the tethering type; the start result is only logged.
 */
public class TetheringClassFactory {
    public TetheringClassFactory(Context context, TetheringCallback callback) {
    }

    public Class<?> createProxyClass() {
        return StartTetheringCallback.class;
    }

    static class StartTetheringCallback extends ConnectivityManager.OnStartTetheringCallback {
        private final int type;

        StartTetheringCallback(int type) {
            this.type = type;
        }

        @Override
        public void onTetheringStarted() {
            Log.i("hotspot-control", "tethering started, type " + type);
        }

        @Override
        public void onTetheringFailed() {
            Log.e("hotspot-control", "tethering failed, type " + type);
        }
    }
}
