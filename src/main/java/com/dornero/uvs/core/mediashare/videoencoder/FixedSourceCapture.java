package com.dornero.uvs.core.mediashare.videoencoder;

import com.dornero.uvs.core.mediashare.CaptureParams;

/**
 * Source of video type 104. Its frames come ready-made through the AV channel of the remote
 * engine (VideoEncoderChannel), so nothing is captured here and every call does nothing.
 */
public class FixedSourceCapture implements FrameProcessor {

    @Override
    public void start(CaptureParams params) {
    }

    @Override
    public void stop() {
    }

    @Override
    public void restart() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void setListener(FrameProcessorListener callback) {
    }

    @Override
    public void setDelegate(FrameProcessor processor) {
    }

    @Override
    public void update(CaptureParams params) {
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public void setCenteredCrop(boolean lock) {
    }

    @Override
    public void setMirrored(boolean lock) {
    }
}
