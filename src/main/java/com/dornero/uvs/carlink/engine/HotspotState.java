/*
 * Holds process-wide hotspot flags in one shared instance and reports a single on or off value to
 * at most one listener.
 */
package com.dornero.uvs.carlink.engine;

public class HotspotState {

    public interface StateListener {
        void onStateChanged(boolean on);
    }

    boolean started = false;
    boolean connected = false;
    boolean enabled = false;
    boolean ready = false;
    boolean stopPending = false;
    boolean restartPending = false;
    int mode = 1;
    private StateListener listener;

    private static HotspotState instance = new HotspotState();
    private HotspotState() {

    }

    public static HotspotState getInstance() {
        return instance;
    }

    /**
     * Calls the new listener at once with the current value, so it need not wait for a change.
     */
    public void setListener(StateListener listener) {
        this.listener = listener;
        notifyListener();
    }

    public void clearListener() {
        this.listener = null;
    }

    private void notifyListener() {
        if(listener != null) {
            // On only when enabled and either connected or started; enabled with neither gives
            // off.
            boolean on = enabled && (connected || started);
            listener.onStateChanged(on);
        }
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isConnected() {
        return connected;
    }
}
