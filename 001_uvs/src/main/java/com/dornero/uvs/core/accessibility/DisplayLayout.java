package com.dornero.uvs.core.accessibility;

import android.util.Size;

/**
 * The phone's real display size and orientation (Configuration.ORIENTATION_*) that a layout
 * snapshot was taken against.
 */
public class DisplayLayout {
    private final Size size;
    private final int orientation;

    public DisplayLayout(Size size, int orientation) {
        this.size = size;
        this.orientation = orientation;
    }

    public Size getSize() {
        return size;
    }

    public int getOrientation() {
        return orientation;
    }

    public boolean matchesSize(int width, int height) {
        return size.getWidth() == width && size.getHeight() == height;
    }

    public boolean matchesSizeAndOrientation(int width, int height, int orientation) {
        return matchesSize(width, height) && this.orientation == orientation;
    }

    @Override
    public String toString() {
        return "display=[" + size + ", orientation=" + orientation + "]";
    }
}
