package com.dornero.uvs.core.mediashare.codec;

import com.dornero.uvs.core.mediashare.CaptureConfig;

/**
 * Capture source for an encoder; the CaptureConfig it receives carries the size and the surface it
 * renders into.
 */
public interface VideoSink {
    interface SinkCallback {
        public void onSinkChanged(VideoSink sink);
    }

    void setConfig(CaptureConfig config);

    void setSinkCallback(SinkCallback cb);

    void setOutput(VideoSink sink);

    void setActive(boolean active);

    void updateConfig(CaptureConfig config);

    void setPaused(boolean paused);

    void start();

    void stop();

    void pause();

    void resume();

    boolean isRunning();

}
