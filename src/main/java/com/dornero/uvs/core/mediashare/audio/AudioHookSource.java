/*
 * Adapts the as hook to the Source interface: as calls accept with each filled buffer, and accept
 * forwards it unchanged to the consumer given to start. stop releases the hook, pause and resume
 * forward to it, and release and setEnabled do nothing.
 */
package com.dornero.uvs.core.mediashare.audio;

import com.dornero.uvs.core.mediashare.MultiTrackAudioInfo;
import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;

public class AudioHookSource implements as.Consumer, Source {
    PacketConsumer consumer;
    private as audioHook = new as(this);

    @Override
    public void accept(MediaBuffer buffer) {
        // as recycles the buffer as soon as this returns, so the consumer must finish with it or
        // copy it here.
        this.consumer.consume(buffer);
    }

    @Override
    public void start(PacketConsumer consumer, MultiTrackAudioInfo mtai) {
        // The consumer is set before the hook starts, so the first delivered buffer already has
        // somewhere to go.
        this.consumer = consumer;
        this.audioHook.start();
    }

    @Override
    public void release() {
    }

    @Override
    public void stop() {
        this.audioHook.release();
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void pause() {
        this.audioHook.pause();
    }

    @Override
    public void resume() {
        this.audioHook.resume();
    }

    @Override
    public int getSampleRate() {
        if (!this.audioHook.isReady()) {
            this.audioHook.isOpened();
        }
        return this.audioHook.getSampleRate();
    }

    @Override
    public String toString() {
        return "ash";
    }
}
