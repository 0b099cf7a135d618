package com.dornero.uvs.core.mediashare.codec;

/**
 * Receives frame-request notices and start or stop state changes from a VideoEncoder.
 */
public interface EncoderCallback {
    public void onMediaShareNewConnection(VideoEncoder encoder);

    public void onEncoderStateChanged(VideoEncoder encoder, boolean start);
}
