/*
 * Passes each VideoSink call through to one delegate sink chosen by setOutput; until a delegate is
 * set, every call does nothing and isRunning reports false. setConfig, start and stop are
 * synchronized, while the other forwards are not.
 */
package com.dornero.uvs.core.mediashare.codec;

import android.annotation.TargetApi;
import android.os.Build;

import com.dornero.uvs.core.mediashare.CaptureConfig;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ForwardingSink implements VideoSink {
    private VideoSink delegate;
    
    @Override
    public synchronized void setConfig(CaptureConfig config) {
        if( delegate != null ) delegate.setConfig(config);
    }

    @Override
    public synchronized void stop() {
        if( delegate != null ) delegate.stop();
    }

    @Override
    public synchronized void start() {
        if( delegate != null ) delegate.start();
    }

    @Override
    public void pause() {
        if( delegate != null ) delegate.pause();
    }

    @Override
    public void resume() {
        if( delegate != null ) delegate.resume();
    }

    @Override
    public void setSinkCallback(SinkCallback cb) {
        if( delegate != null ) delegate.setSinkCallback(cb);
    }

    @Override
    public void setOutput(VideoSink vo) {
        if( vo == null ) {
            throw new IllegalArgumentException("cannot be null");
        }
        this.delegate = vo;
    }

    @Override
    public void updateConfig(CaptureConfig config) {
        if( delegate != null ) delegate.updateConfig(config);
    }

    @Override
    public boolean isRunning() {
        // Reports false rather than failing when no delegate has been set yet.
        if( delegate != null ) {
            return delegate.isRunning();
        }else {
            return false;
        }
    }

    @Override
    public void setActive(boolean bActive) {
        if( delegate != null ) delegate.setActive(bActive);
    }

    @Override
    public void setPaused(boolean bPaused) {
        if( delegate != null ) delegate.setPaused(bPaused);
    }

}
