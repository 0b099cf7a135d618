/*
 * Holds at most one Listener and forwards buffers and end-of-stream notices to it; with no
 * listener set, both dispatch methods do nothing, and setListener replaces any earlier listener.
 */
package com.dornero.uvs.core.media;

import java.nio.ByteBuffer;

public class CodecListenerHolder {

    protected CodecListenerHolder.Listener listener = null;
    public void setListener(CodecListenerHolder.Listener listener) {
        this.listener = listener;
    }

    void dispatchBuffer(ByteBuffer buffer) {
        if (listener != null) {
            listener.onBuffer(buffer);
        }
    }

    void dispatchEnd() {
        if (listener != null) {
            listener.onEnd();
        }
    }

    public interface Listener {
        void onBuffer(ByteBuffer buffer);
        void onEnd();

    }

}
