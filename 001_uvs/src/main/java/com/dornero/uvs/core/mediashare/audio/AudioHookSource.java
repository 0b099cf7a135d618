package com.dornero.uvs.core.mediashare.audio;

import com.dornero.uvs.core.mediashare.MultiTrackAudioInfo;
import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;

public class AudioHookSource implements as.Consumer, Source {
    PacketConsumer consumer;
    private as capabilities = new as(this);

    @Override
    public void accept(MediaBuffer buffer) {
        this.consumer.consume(buffer);
    }

    @Override
    public void start(PacketConsumer consumer, MultiTrackAudioInfo mtai) {
        this.consumer = consumer;
        this.capabilities.start();
    }

    @Override
    public void release() {
    }

    @Override
    public void stop() {
        // Stopping calls release() on the capture object; this class's own release() does nothing.
        this.capabilities.release();
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void pause() {
        this.capabilities.pause();
    }

    @Override
    public void resume() {
        this.capabilities.resume();
    }

    @Override
    public int getSampleRate() {
        // isOpened() is called only while the handle is still 0; its result is ignored and sr is
        // read afterwards.
        if (!this.capabilities.isReady()) {
            this.capabilities.isOpened();
        }
        return this.capabilities.getSampleRate();
    }

    @Override
    public String toString() {
        return "ash";
    }
}
