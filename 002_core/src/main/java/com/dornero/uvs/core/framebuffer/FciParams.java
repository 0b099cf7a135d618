/*
 * Keeps a fixed pool of reusable holders for capture parameters: width, height, rotation, quality,
 * an incremental flag and a temp flag. A static initializer preloads 100 items into freePool. Each
 * factory method takes an item through obtain, calls reset, then sets only the fields it needs, so
 * values from an earlier use never carry over. Callers hand an item back with release, and only
 * freePool is touched after class init, always under lock.
 */
package com.dornero.uvs.core.framebuffer;

import android.util.Log;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public class FciParams {
    private static final Object lock = new Object();

    /**
     * allItems is filled only by the static block, so it lists just the 100 preloaded items; items
     * made later in obtain never join it.
     */
    private static LinkedList<FciParams> freePool = new LinkedList<FciParams>();
    private static LinkedList<FciParams> allItems = new LinkedList<FciParams>();

    static {
        for (int i = 0; i < 100; i++) {
            FciParams item = new FciParams();
            freePool.add(item);
            allItems.add(item);
        }
    }

    private int     width;
    private int     height;
    private int     rotation;
    private int     quality;
    private boolean incremental;
    private boolean temp;

    private FciParams() {
        reset();
    }

    private void reset() {
        // Defaults are all zeros with incremental true and temp false; createIncremental and
        // createTemp depend on these for the fields they leave alone.
        setValues(0, 0, 0, 0, true, false);
    }

    private void setValues(int width, int height, int rotation, int quality, boolean incremental, boolean temp) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.quality = quality;
        this.incremental = incremental;
        this.temp = temp;
    }

    /**
     * Each obtained item should be released once and not used afterwards, because the item is
     * appended without checking whether it is already in freePool.
     */
    public void release() {
        synchronized (lock) {
            freePool.add(this);
        }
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

    public int getQuality() {
        return quality;
    }

    public boolean isIncremental() {
        return incremental;
    }

    public boolean isTemp() {
        return temp;
    }

    /**
     * When freePool is empty, a new item is built and an error is logged; that item joins freePool
     * on its first release, so the pool can grow past 100.
     */
    private static FciParams obtain() {
        FciParams fci;
        try {
            synchronized (lock) {
                fci = freePool.removeFirst();
            }
        }
        catch (NoSuchElementException e) {
            fci = new FciParams();
            Log.e("fci ", "no free fci ");
        }
        return fci;
    }

    public static FciParams create(int width, int height, int rotation, int quality, boolean incremental) {
        FciParams ret = obtain();
        ret.reset();
        ret.setValues(width, height, rotation, quality, incremental, false);

        return ret;
    }

    /**
     * Width, height, rotation and quality stay at zero from reset, and temp stays false.
     */
    public static FciParams createIncremental(boolean incremental) {
        FciParams ret = obtain();
        ret.reset();
        ret.incremental = incremental;

        return ret;
    }

    /**
     * Only temp changes from the reset defaults, so incremental stays true.
     */
    public static FciParams createTemp() {
        FciParams ret = obtain();
        ret.reset();
        ret.temp = true;

        return ret;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("fci=[");
        builder.append("width=");
        builder.append(width);
        builder.append(",height=");
        builder.append(height);
        builder.append(",rotation=");
        builder.append(rotation);
        builder.append(",quality=");
        builder.append(quality);
        builder.append(",incremental=");
        builder.append(incremental);
        builder.append(",temp=");
        builder.append(temp);
        builder.append("]");
        return builder.toString();
    }
}
