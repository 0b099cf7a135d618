/*
 * Passes every FrameProcessor call through to a single target chosen with setDelegate. Until a
 * target is set, each call does nothing and isRunning() reports false, so a listener set before
 * the delegate is dropped. Only start, stop and restart are synchronized on the controller itself.
 */
package com.dornero.uvs.core.mediashare.videoencoder;

import com.dornero.uvs.core.mediashare.CaptureParams;

public class ForwardingController implements FrameProcessor {
    private FrameProcessor target;

    @Override
    public synchronized void start(CaptureParams params) {
        if (target != null) {
            target.start(params);
        }
    }

    @Override
    public synchronized void stop() {
        if (target != null) {
            target.stop();
        }
    }

    @Override
    public synchronized void restart() {
        if (target != null) {
            target.restart();
        }
    }

    @Override
    public void pause() {
        if (target != null) {
            target.pause();
        }
    }

    @Override
    public void resume() {
        if (target != null) {
            target.resume();
        }
    }

    @Override
    public void setListener(FrameProcessorListener callback) {
        if (target != null) {
            target.setListener(callback);
        }
    }

    @Override
    public void setDelegate(FrameProcessor processor) {
        // A null delegate is rejected, so once set, the target can be replaced but never cleared;
        // the previous target is neither stopped nor told about the switch.
        if (processor == null)
            throw new IllegalArgumentException("cannot be null");

        target = processor;
    }

    @Override
    public void update(CaptureParams params) {
        if (target != null) {
            target.update(params);
        }
    }

    @Override
    public boolean isRunning() {
        return target != null ? target.isRunning() : false;
    }

    @Override
    public void setCenteredCrop(boolean lock) {
        if (target != null) {
            target.setCenteredCrop(lock);
        }
    }

    @Override
    public void setMirrored(boolean lock) {
        if (target != null) {
            target.setMirrored(lock);
        }
    }
}
