package com.dornero.uvs.core.mediashare.audio;

import com.dornero.uvs.core.mediashare.BufferProvider;
import com.dornero.uvs.core.mediashare.MultiTrackAudioInfo;

/**
 * Takes the buffers of a Source, encodes them for one track type and submits them to the
 * BufferProvider.
 */
public interface Handler2 {

    void start(Source source, MultiTrackAudioInfo mtai, BufferProvider bufferProvider);

    void stop();

    void pause();

    void resume();

    void setEnabled(boolean enabled);

    void setSilentTransfer(boolean silentTransfer, int silentLimit);
}
