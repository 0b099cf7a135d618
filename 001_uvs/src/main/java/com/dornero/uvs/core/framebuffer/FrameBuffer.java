package com.dornero.uvs.core.framebuffer;

import com.dornero.uvs.core.frame.FrameData;
import com.dornero.uvs.core.frame.FrameDataPool;
import com.dornero.uvs.core.mediashare.codec.EncoderCallback;

/**
 * Common contract for a screen frame source. isPushBased reports whether frames arrive in a
 * FrameDataPool or are requested from elsewhere.
 */
public interface Framebuffer {
    interface FramebufferListener {
        void onFrame();
    }

    enum FramebufferState {
        stop,
        running,
        pause
    }

    String getName();

    boolean start8(int width, int height, int quality, FrameDataPool pool);
    boolean stop();

    boolean addListener(FramebufferListener listener);
    FrameData getFreeBuffer();
    void requestUpdate(boolean force);
    void setCaptureInfo(int width, int height, int quality, int rotation);

    void restart();
    void release();
    void pause();
    void resume();

    void setEnabled(boolean enable);
    void setFastUpdate(boolean bFast);
    void setFrameCallback(EncoderCallback frameCallback);

    boolean isPushBased();
}
