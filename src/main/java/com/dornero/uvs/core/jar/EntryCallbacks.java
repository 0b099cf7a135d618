package com.dornero.uvs.core.jar;

import java.nio.ByteBuffer;

/**
 * The plug-in's framebuffer access that the media share encoders use: the capture size, one frame
 * into a buffer, and the end of capturing.
 */
public interface EntryCallbacks {
    public void setCaptureInfo(int captureWidth, int captureHeight, int bitmapFormat);

    public int getFramebuffer(ByteBuffer buffer, int offset, int width, int height, int quality);

    public void onStopCapture();
}
