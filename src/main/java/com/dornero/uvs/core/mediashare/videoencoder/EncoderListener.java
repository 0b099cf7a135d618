package com.dornero.uvs.core.mediashare.videoencoder;

/**
 * Receives frame-request notices and start or stop state changes from a MediaEvent encoder.
 */
public interface EncoderListener {
    public void onMediaEvent(MediaEvent encoder);

    public void onVideoUpdate(MediaEvent encoder, boolean start);
}
