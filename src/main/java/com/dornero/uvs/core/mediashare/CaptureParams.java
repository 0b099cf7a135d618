package com.dornero.uvs.core.mediashare;

import android.view.Surface;

/**
 * Capture settings an encoder hands to its FrameProcessor: the output size and rotation, the
 * quality and frame rate, and the surface the frames are rendered into.
 */
public class CaptureParams {

    private final int width, height, rotation, quality, fps;
    private final Surface surface;

    public CaptureParams(int width, int height, int rotation, int quality, int fps, Surface surface) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.quality = quality;
        this.fps = fps;
        this.surface = surface;
    }

    public CaptureParams copy() {
        return new CaptureParams(width, height, rotation, quality, fps, surface);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public int getFps() {
        return fps;
    }

    public Surface getSurface() {
        return surface;
    }
}
