/*
 * Holds the state of one session on a UsbSocket: its id, whether it is valid and, if it is not,
 * why. A new session starts invalid with a timeout reason until setState changes it, and
 * resetTimeout counts down the session's own Latch.
 */
package com.dornero.uvs.core.transport;

import com.dornero.uvs.core.utils.Latch;

public class Session {
    private UsbSocket device;
    private int id;
    private Latch timeoutTimer;
    private boolean valid;
    private String reason;

    public Session() {
        timeoutTimer = new Latch();
        valid = false;
        reason = "session was expired by timeout";
    }

    public void setDevice(UsbSocket device) {
        this.device = device;
    }
    
    public UsbSocket getDevice() {
        return this.device;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setState(boolean valid, String reason) {
        this.valid = valid;
        this.reason = reason;
    }

    public void resetTimeout() {
        timeoutTimer.countDown();
    }

    @Override
    public String toString() {
        StringBuilder info = new StringBuilder();
        info.append("UsbSesssion=[");
        info.append("id=").append(id);
        info.append(",state=").append(valid);
        // The reason is printed only for an invalid session.
        if (!valid) {
            info.append(",reason=").append(reason);
        }
        info.append("]");

        return info.toString();
    }
}
