package com.dornero.uvs.core.display;

import java.nio.ByteBuffer;

/**
 * Receives the head unit's input (keys, pointers, touches and HID replies) and injects it on the
 * phone.
 */
public interface HidDevice {

    void onKey(int key, boolean down);

    void onReport(short keyCode, boolean down, int metaState, int flags, int source, boolean onScreenButton);

    void onMove(int x, int y, int scale);

    void onPointerDown(int action, int touchAction, int touchId, int x, int y);

    void onPointerUp(int index, int id, int x, int y, int pressure);

    void onSync();

    void onTouch(TouchData2 touchData);

    void onBuffer(ByteBuffer buffer);

    boolean isSupported();
}
