/*
 * Reports link quality as degraded while a call is active, as judged by EngineStatus.isNonZero,
 * and Bluetooth is on. Each setter updates its input and notifies the listener right away, even
 * when nothing changed. All methods except toString share the instance lock, so the listener is
 * called while that lock is held.
 */
package com.dornero.uvs.core;

public class QoSMonitor {
    public interface QoSListener {
        void onQualityChanged(boolean quality);
    }

    private QoSListener listener = null;
    private boolean bluetoothOn = false;
    private int callState = 0;

    /**
     * set listener. by setting listener to null, listener release can be handled
     */
    synchronized public void setListener(QoSListener listener) {
        this.listener = listener;
    }

    synchronized public void setBluetoothOn(boolean on) {
        bluetoothOn = on;
        updateListener();
    }

    synchronized public void setCallState(int state) {
        callState = state;
        updateListener();
    }

    synchronized public void updateListener() {
        if (null != listener) {
            // For example, a call state of 2 with Bluetooth on gives degraded true, and the
            // listener receives false; with Bluetooth off it receives true.
            boolean degraded = EngineStatus.isNonZero(callState) && true == bluetoothOn;

            listener.onQualityChanged(!degraded);
        }
    }

    @Override
    public String toString() {
        return "mQoS=[bth=" + bluetoothOn +
                ",call=" + callState + "]";
    }
}
