package com.dornero.uvs.core.framebuffer;

import com.dornero.uvs.core.frame.FrameData;
import com.dornero.uvs.core.frame.FramePool;
import com.dornero.uvs.core.mediashare.videoencoder.EncoderListener;

/**
 * Common contract for a screen frame source. isReady reports whether frames arrive in a
 * FramePool or are requested from elsewhere.
 */
public interface FrameBuffer {
    interface FrameSink {
        void onFrameAvailable();
    }

    enum FrameBufferState {
        stop,
        running,
        pause
    }

    String getName();

    boolean start(int width, int height, int quality, FramePool pool);
    boolean stop();

    boolean addListener(FrameSink listener);
    FrameData getCurrentFrame();
    void forceUpdate(boolean force);
    void reconfigure(int width, int height, int quality, int rotation);

    void restart();
    void stopUpdates();
    void pauseUpdates();
    void resumeUpdates();

    void setEnabled(boolean enable);
    void setFastUpdate(boolean bFast);
    void setFrameCallback(EncoderListener frameCallback);

    boolean isReady();
}
