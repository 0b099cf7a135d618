/*
 * Forwards stream data and stop events to one optional Listener; with no listener set,
 * dispatchData and dispatchStop do nothing.
 */
package com.dornero.uvs.core.codec;

import java.nio.ByteBuffer;

/*
 * 스트림을 전달하는데 중계자 역할을 하는 클래스.
 */
public class Relay {

    /**
     * Replaces any earlier listener; passing null turns dispatching off.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public static interface Listener {
        void onStop();
        void onData(ByteBuffer byteBuf);
    }

    protected Listener listener = null;

    void dispatchData(ByteBuffer byteBuf) {
        if (listener != null)
            listener.onData(byteBuf);
    }

    void dispatchStop() {
        if (listener != null)
            listener.onStop();
    }

}
