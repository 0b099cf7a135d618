package com.dornero.uvs.core.hid;

import android.view.MotionEvent;

/**
 * Base for HID report builders. State 0 means ready. pendingId holds the last descriptor's
 * sequence, and pressed, set by that descriptor's ack, gates sending. deviceId, maxRange and delay go
 * into packet headers; delay is the minimum gap in ms between mouse-mode sends.
 */
public abstract class HidEventBuilder {
    private static final String TAG = HidEventBuilder.class.getSimpleName();

    protected int state = -1;
    protected byte[] descriptor = null;
    protected int deviceId = 1, maxRange = 100, delay = 41;

    protected long pendingId = -1;
    protected boolean pressed = false;

    public boolean isReady() {
        return state == 0;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public int getMaxRange() {
        return maxRange;
    }

    public int getDelay() {
        return delay;
    }

    public boolean isPressed() { return pressed; }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    public void setPendingId(long pendingId) {
        this.pendingId = pendingId;
    }

    public long getPendingId() {
        return pendingId;
    }

    public void setDescriptor(byte[] descriptor) {
        this.descriptor = descriptor;

    }

    public byte[] getDescriptor() {
        return descriptor;
    }

    public int getDescriptorLength() {
        return descriptor != null ? descriptor.length : 0;
    }

    public abstract byte[] buildReport(MotionEvent event);
    public abstract byte[] buildReleaseReport();
}
