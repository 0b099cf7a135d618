/*
 * Mirrors the screen straight into the configured Surface through a MediaProjection virtual
 * display, with no reader, cropping or rotation. setConfig creates the projection and display,
 * updateConfig resizes or retargets the display in place, and stop releases both. restart repeats
 * setConfig with the stored config, and pause, resume, setActive and setPaused do nothing.
 */
package com.dornero.uvs.core.mediashare.codec;

import android.annotation.TargetApi;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.view.Surface;

import com.dornero.uvs.core.mediashare.CaptureConfig;
import com.dornero.uvs.core.SystemFactory;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SurfaceCapture implements VideoSink {

    private MediaProjection projection      = null;
    private VirtualDisplay  vd              = null;

    private CaptureConfig   config;

    private SinkCallback    listener        = null;

    private int             displayDensity;
    
    private int             width;
    private int             height;

    /**
     * True between setConfig and stop; setConfig uses it to stop an earlier session first.
     */
    boolean                 started         = false;

    /**
     * Reports a stopped projection to the listener set at that moment, if there is one.
     */
    private class SurfaceProjectionCallback extends MediaProjection.Callback {
        private VideoSink source;

        public SurfaceProjectionCallback(VideoSink source) {
            super();
            this.source = source;
        }

        @Override
        public void onStop() {
            super.onStop();
            if (listener != null) listener.onSinkChanged(source);
        }
    }

    /**
     * Records the size and creates the display at it; projection and displayDensity must be set
     * first.
     */
    private VirtualDisplay createDisplay(int width, int height, Surface surface) {
        this.width = width;
        this.height = height;
        return projection.createVirtualDisplay("vs_media_fixed", width, height,
                displayDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
    }

    @Override
    public synchronized void setConfig(final CaptureConfig config) {
        // stop() clears the listener, so the listener is saved and restored around it.
        if (started) {
            SinkCallback saved = listener;
            stop();
            listener = saved;
        }

        this.config = config;

        projection = SystemFactory.getInstance().createProjection(new SurfaceProjectionCallback(this));
        displayDensity = SystemFactory.getInstance().getReqFlags();

        // stop leaves vd null, so every new session gets a new display.
        if (vd == null) {
            vd = createDisplay(config.getWidth(), config.getHeight(), config.getSurface());
        }

        started = true;
    }
    
    /**
     * Runs setConfig again with the stored config; because started is true, that stops the running
     * session first.
     */
    @Override
    public synchronized void restart() {
        setConfig(config);
    }    

    @Override
    public synchronized void updateConfig(final CaptureConfig config) {
        this.config = config;

        // An existing display is resized using the density from setConfig and pointed at the new
        // surface instead of being recreated.
        if (vd != null) {
            vd.resize(config.getWidth(), config.getHeight(), displayDensity);
            vd.setSurface(config.getSurface());
        } else {
            vd = createDisplay(config.getWidth(), config.getHeight(), config.getSurface());
        }
    }

    @Override
    public boolean isRunning() {
        // Always reports false.
        return false;
    }

    @Override
    public void setActive(boolean active) {

    }

    @Override
    public void setPaused(boolean paused) {

    }

    @Override
    public void setSinkCallback(SinkCallback handler) {
        this.listener = handler;
    }

    @Override
    public void setOutput(VideoSink sink) {
    }

    /**
     * Releases the display before stopping the projection it came from, then clears the started
     * flag and the listener.
     */
    @Override
    public synchronized void stop() {
        // stop display capture
        if (vd != null) {
            vd.release();
            vd = null;
        }

        // stop projection
        if (projection != null) {
            SystemFactory.getInstance().stopProjection();
            projection = null;
        }

        started = false;

        listener = null;
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public String toString() {
        return "vs_media_fixed";
    }

}
