/*
 * Pooled value objects that carry capture geometry, quality and two flags between threads. A
 * static block fills the free list with 100 instances. Each obtain* factory removes one under
 * POOL_LOCK, resets it and sets only the fields its kind needs, and release() returns it to the
 * list. When the list is empty, a new instance is created and an error is logged instead of the
 * call failing.
 */
package com.dornero.uvs.core.framebuffer;

import android.util.Log;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public class FrameCaptureInfo {

    private int width, height, rotation, quality;
    private boolean incremental, temp;

    private static final Object POOL_LOCK = new Object();

    private static LinkedList<FrameCaptureInfo> freePool = new LinkedList<FrameCaptureInfo>();
    /**
     * Holds the initial 100 instances; only the static block adds to it.
     */
    private static LinkedList<FrameCaptureInfo> allInfos = new LinkedList<FrameCaptureInfo>();

    static {
        for (int i=0; i < 100; i++) {
            FrameCaptureInfo info = new FrameCaptureInfo();
            freePool.add(info);
            allInfos.add(info);
        }
    }

    private FrameCaptureInfo(){
        reset();
    }

    /**
     * Defaults are zero geometry and quality, incremental true and temp false.
     */
    private void reset() {
        set(0, 0, 0, 0, true, false);
    }

    private void set(int w, int h, int rot, int qual, boolean incr, boolean t) {
        width = w;
        height = h;
        rotation = rot;
        quality = qual;
        incremental = incr;
        temp = t;
    }

    public void release() {
        synchronized (POOL_LOCK) {
            // Values are not cleared here; every obtain* method resets on checkout.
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

    private static FrameCaptureInfo obtainFree() {
        FrameCaptureInfo info;
        try {
            synchronized (POOL_LOCK) {
                // removeFirst throws NoSuchElementException on an empty list, which sends control
                // to the fallback below.
                info = freePool.removeFirst();
            }
        } catch (NoSuchElementException e) {
            info = new FrameCaptureInfo();
            Log.e("fci ", "no free fci ");
        }
        return info;
    }

    public static FrameCaptureInfo obtainFrame(int w, int h, int rot, int qual, boolean incr) {
        FrameCaptureInfo info = obtainFree();
        info.reset();
        info.set(w, h, rot, qual, incr, false);
        return info;
    }

    public static FrameCaptureInfo obtainIncremental(boolean incr) {        
        FrameCaptureInfo info = obtainFree();
        info.reset();
        // Only the flag is set; width, height, rotation and quality stay zero from reset().
        info.incremental = incr;
        return info;
    }

    public static FrameCaptureInfo obtainTemp() {
        FrameCaptureInfo info = obtainFree();
        info.reset();
        info.temp = true;
        return info;
    }
    
    @Override
    public String toString() {
        return "fci=[" +
                "width=" + width +
                ",height=" + height +
                ",rotation=" + rotation +
                ",quality=" + quality +
                ",incremental=" + incremental +
                ",temp=" + temp +
                "]";
    }
}
