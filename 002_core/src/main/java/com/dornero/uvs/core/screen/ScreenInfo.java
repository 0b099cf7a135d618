/*
 * Holds a screen's pixel size and rotation, deriving portrait or landscape orientation from the
 * rotation in the constructor. Equality and hashing use only size and rotation, which stays
 * consistent because orientation follows from rotation. Aspect ratio and area are computed on
 * demand so callers can compare candidate sizes.
 */
package com.dornero.uvs.core.screen;

import android.content.res.Configuration;
import android.util.Size;
import android.view.Surface;

public class ScreenInfo
{
    private Size size;
    private int orientation;
    private int rotation;

    public ScreenInfo(int width, int height, int rotation)
    {
        this.size = new Size(width, height);
        this.rotation = rotation;

        // ROTATION_0 and ROTATION_180 map to portrait, and 90 and 270 map to landscape. Any other
        // value throws, so every constructed instance has a valid orientation.
        switch(this.rotation)
        {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                this.orientation = Configuration.ORIENTATION_PORTRAIT;
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                this.orientation = Configuration.ORIENTATION_LANDSCAPE;
                break;
            default:
                throw new IllegalArgumentException("invalid rotation " + this.rotation);
        }
    }

    public Size getSize()
    {
        return this.size;
    }

    public int getOrientation()
    {
        return this.orientation;
    }

    public boolean isPortrait()
    {
        return this.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public boolean equals(Object anObject)
    {
        boolean result = false;
        if(anObject != null)
        {
            if(this == anObject)
            {
                result = true;
            }
            else if(anObject instanceof ScreenInfo)
            {
                ScreenInfo another = (ScreenInfo)anObject;
                if(another.size.equals(this.size) &&
                        this.rotation == another.rotation)
                {
                    result = true;
                }
            }
        }
        return result;
    }

    public int hashCode()
    {
        return 31 * this.size.hashCode() + this.rotation;
    }


    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("screen_info=[");
        builder.append(this.size).append(", rotation = ").append(this.rotation);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Divides width by height as floats, e.g. 1080x1920 gives 0.5625.
     */
    public float getAspectRatio() {
        return (float) this.size.getWidth() / (float)this.size.getHeight();
    }


    /**
     * Plain int product, e.g. 1080x2400 gives 2592000.
     */
    public int getArea() {
        return size.getWidth() * size.getHeight();
    }
}
