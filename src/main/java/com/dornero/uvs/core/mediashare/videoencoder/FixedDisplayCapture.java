/*
 * Mirrors the screen straight onto a caller-supplied Surface through a MediaProjection virtual
 * display, with no per-frame work in between. start() acquires the projection from SystemFactory
 * and creates the display at the params size. update() resizes the existing display and swaps its
 * surface, or creates a display if none exists. stop() releases the display, then the projection,
 * and drops the listener. Pause, resume, crop, mirror and delegate calls have no effect, and when
 * the system ends the projection, ProjectionCallback reports it to the current listener.
 */
package com.dornero.uvs.core.mediashare.videoencoder;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.view.Surface;

import com.dornero.uvs.core.SystemFactory;
import com.dornero.uvs.core.mediashare.CaptureParams;

public class FixedDisplayCapture implements FrameProcessor {
    private int width, height, dpi;

    /**
     * Both are null until start() and again after stop(); createDisplay reads projection, so it
     * must be acquired before a display is made.
     */
    private MediaProjection projection = null;
    private VirtualDisplay virtualDisplay = null;

    private FrameProcessorListener callback = null;
    private CaptureParams params;

    boolean started = false;

    private VirtualDisplay createDisplay(int width, int height, Surface surface) {
        this.width = width;
        this.height = height;

        // AUTO_MIRROR lets the display show the default display's content; dpi is the value
        // start() took from getProjectionFlags, and the requested size is also kept in the width
        // and height fields.
        return projection.createVirtualDisplay("vs_media_fixed", width, height, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
    }

    @Override
    public synchronized void start(CaptureParams params) {
        // A second start releases the previous display and projection first and keeps the
        // listener.
        if (started) {
            // stop() clears callback, so it is saved around the call and put back.
            FrameProcessorListener saved = callback;
            stop();
            callback = saved;
        }

        this.params = params;

        // The callback reads the outer callback field only when the projection ends, so it reports
        // to whichever listener is set at that moment.
        projection = SystemFactory.getInstance().acquireProjection(new ProjectionCallback(this));
        dpi = SystemFactory.getInstance().getProjectionFlags();

        if (virtualDisplay == null) {
            virtualDisplay = createDisplay(params.getWidth(), params.getHeight(), params.getSurface());
        }

        started = true;
    }

    /**
     * A full stop and start with the last params; the listener is kept.
     */
    @Override
    public synchronized void restart() {
        start(params);
    }

    @Override
    public synchronized void stop() {
        // The display is released before the projection is handed back to SystemFactory.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (projection != null) {
            SystemFactory.getInstance().releaseProjection();
            projection = null;
        }

        started = false;
        // After stop, a later projection onStop reaches no listener until setListener is called
        // again.
        callback = null;
    }

    @Override
    public void pause() {
        // nope
    }

    @Override
    public void resume() {
        // nope
    }

    @Override
    public void setListener(FrameProcessorListener callback) {
        this.callback = callback;
    }

    @Override
    public void setDelegate(FrameProcessor processor) {
        // nope
    }

    @Override
    public synchronized void update(CaptureParams params) {
        this.params = params;

        if (virtualDisplay != null) {
            // Resizing keeps the dpi taken at start(); the new surface replaces the old one
            // without recreating the display.
            virtualDisplay.resize(params.getWidth(), params.getHeight(), dpi);
            virtualDisplay.setSurface(params.getSurface());
        } else {
            virtualDisplay = createDisplay(params.getWidth(), params.getHeight(), params.getSurface());
        }
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public void setCenteredCrop(boolean lock) {
        // nope
    }

    @Override
    public void setMirrored(boolean lock) {
        // nope
    }

    @Override
    public String toString() {
        return "vs_media_fixed";
    }

    private class ProjectionCallback extends MediaProjection.Callback {
        /**
         * The outer processor, passed so the listener can tell which processor lost its
         * projection.
         */
        private FrameProcessor delegate;
        public ProjectionCallback(FrameProcessor delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onStop() {
            super.onStop();

            if (callback != null) {
                callback.onProjectionStopped(this.delegate);
            }
        }
    }
}
