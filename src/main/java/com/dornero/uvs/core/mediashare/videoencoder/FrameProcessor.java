package com.dornero.uvs.core.mediashare.videoencoder;

import com.dornero.uvs.core.mediashare.CaptureParams;

/**
 * Capture source for an encoder; the CaptureParams it receives carries the size and the surface it
 * renders into.
 */
public interface FrameProcessor {
    interface FrameProcessorListener {
        public void onProjectionStopped(FrameProcessor sink);
    }

    void start(CaptureParams config);

    void setListener(FrameProcessorListener cb);

    void setDelegate(FrameProcessor sink);

    void setCenteredCrop(boolean active);

    void update(CaptureParams config);

    void setMirrored(boolean paused);

    void restart();

    void stop();

    void pause();

    void resume();

    boolean isRunning();

}
