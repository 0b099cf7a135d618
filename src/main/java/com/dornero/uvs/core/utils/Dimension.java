/*
 * Immutable pair of integer width and height, built from raw values, another Dimension or an
 * android Rect's size. Offers value equality, a "WxH" string form, and helpers to swap the axes or
 * get their ratio.
 */
package com.dornero.uvs.core.utils;

import android.graphics.Rect;

public final class Dimension {
    private final int width, height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Dimension(Dimension other) {
        this.width = other.width;
        this.height = other.height;
    }

    public Dimension(Rect rect) {
        this.width = rect.width();
        this.height = rect.height();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (this == obj) return true;
        if (obj instanceof Dimension) {
            Dimension other = (Dimension)obj;
            return this.width == other.width && this.height == other.height;
        }

        return false;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }

    @Override
    public int hashCode() {
        // Rotates width by 16 bits and XORs in height, so equal Dimensions hash equally while 3x5
        // and 5x3 give different values.
        return (width << 16 | width >>>16) ^ height;
    }

    public Dimension swapped() {
        return new Dimension(height, width);
    }

    public float aspectRatio() {
        // Float division, so 1920x1080 gives about 1.78; a zero height yields infinity or NaN
        // rather than throwing.
        return (float)width / height;
    }

    public boolean isEmpty() {
        return width == 0 && height == 0;
    }
}
