/*
 * Immutable snapshot of a screen's size and rotation, with the orientation derived from the
 * rotation at construction: rotations 0 and 180 map to portrait, and 90 and 270 map to landscape.
 * Equality and hash use size and rotation only, so ScreenMonitor can compare a freshly computed
 * snapshot against the stored one to decide whether to notify its listener. Aspect ratio and area
 * help choose between candidate sizes.
 */
package com.dornero.uvs.core.display2;

import android.content.res.Configuration;
import android.util.Size;
import android.view.Surface;

public class ScreenInfo {
    private Size size;
    private int rotation;
    private int orientation;

    public ScreenInfo(int width, int height, int rotation) {
        size = new Size(width, height);
        this.rotation = rotation;
        switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                orientation = Configuration.ORIENTATION_PORTRAIT;
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                orientation = Configuration.ORIENTATION_LANDSCAPE;
                break;
            // Any value outside the four Surface rotation constants is rejected, so every instance
            // has a defined orientation.
            default:
                throw new IllegalArgumentException("invalid rotation " + rotation);
        }
    }

    public Size getSize() {
        return size;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * The key a window of this screen is stored under: its orientation.
     */
    public int getKey() {
        return orientation;
    }

    public boolean isPortrait() {
        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (this == other) {
            return true;
        }
        if (!(other instanceof ScreenInfo)) {
            return false;
        }
        ScreenInfo scrInfo = (ScreenInfo) other;
        if (!scrInfo.size.equals(size)) {
            return false;
        }
        if (rotation != scrInfo.rotation) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return 31 * size.hashCode() + rotation;
    }

    @Override
    public String toString() {
        return "screen_info=[" + size + ", rotation = " + rotation + "]";
    }

    /**
     * Width divided by height in float arithmetic; for example, 1080x2400 gives 0.45.
     */
    public float getAspectRatio() {
        return (float) size.getWidth() / size.getHeight();
    }

    /**
     * Plain int product; for example, 1080x2400 gives 2592000.
     */
    public int getArea() {
        return size.getWidth() * size.getHeight();
    }

}
