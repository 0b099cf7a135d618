package com.dornero.uvs.core.mediashare.audio;

import com.dornero.uvs.core.mediashare.MultiTrackAudioInfo;
import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;

/**
 * An audio capture source; it hands each captured PCM buffer to the consumer given to start.
 */
public interface Source {

    interface PacketConsumer {
        void consume(MediaBuffer packet);
    }

    void start(PacketConsumer consumer, MultiTrackAudioInfo mtai);

    void stop();

    void release();

    void setEnabled(boolean enabled);

    void pause();

    void resume();

    int getSampleRate();
}
