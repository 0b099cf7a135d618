package com.dornero.uvs.core.accessibility;

import android.graphics.Rect;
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

    /**
     * Cuts rect to the display; a rect wholly outside it becomes empty.
     */
    public void clampToScreen(Rect rect) {
        if (!rect.intersect(0, 0, size.getWidth(), size.getHeight())) {
            rect.setEmpty();
        }
    }

    /**
     * A split screen on a display taller than wide stacks its two apps, divided horizontally.
     */
    public boolean isHorizontalSplit() {
        return size.getHeight() > size.getWidth();
    }

    @Override
    public String toString() {
        return "display=[" + size + ", orientation=" + orientation + "]";
    }
}
