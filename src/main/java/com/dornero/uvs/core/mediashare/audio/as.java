/*
 * Bridges native audio handling to pooled Java buffers. The lifecycle methods pass the handle c to
 * native calls. f and u let a producer borrow a pooled buffer and return it filled; the buffer is
 * then passed to the owner's accept and recycled. current tracks the single buffer that is out at
 * a time.
 */
package com.dornero.uvs.core.mediashare.audio;

import android.util.Log;

import com.dornero.uvs.core.mediashare.buffer.BufferPool;
import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class as {
    // Native capture handle; 0 while not opened.
    private long c = 0;
    private int sr;
    MediaBuffer current;
    BufferPool pool;
    private int pf;
    Consumer owner;

    public static interface Consumer {
        void accept(MediaBuffer buffer);
    }

    public as(Consumer owner) {
        this.owner = owner;
        // Twenty buffers of 8096 bytes each supply every f call.
        pool = new BufferPool.Builder()
                .setType((byte) 0)
                .setCount(20)
                .setCapacity(8096)
                .build();
    }

    /**
     * Stores the handed-out buffer in current; when the pool is empty it returns null and clears
     * current.
     */
    public ByteBuffer f() {
        Log.i("as", "getFreeBuffer");
        MediaBuffer buffer = pool.acquire(false);
        if (buffer != null) {
            current = buffer;
            return buffer.getBuffer();
        }
        current = null;
        return null;
    }

    public void u(ByteBuffer bb, int size) {
        Log.i("as", "addUsedBuffer " + size);
        // u must follow a successful f and receive the same ByteBuffer; any other buffer is logged
        // and ignored, and current stays as it was. On a match the data is set to position 0 with
        // limit size, so size 3840 exposes 3840 bytes.
        if (bb != current.getBuffer()) {
            Log.e("as", "buffer is different!!!!!!!");
            return;
        }
        ((Buffer) bb).clear();
        ((Buffer) bb).position(size);
        ((Buffer) bb).flip();

        MediaBuffer buffer = current;
        current = null;

        // The buffer is recycled as soon as accept returns, so accept must not keep it.
        owner.accept(buffer);
        buffer.recycle();
    }

    public boolean isReady() {
        return c != 0;
    }

    public int getSampleRate() {
        return sr;
    }

    static native boolean ia();

    public boolean isOpened() {
        return o(c);
    }

    public void start() {
        s(c);
    }

    public void release() {
        e(c);
    }

    public void pause() {
        p(c);
    }

    public void resume() {
        r(c);
    }

    public static boolean isSupported() {
        return ia();
    }

    private native void e(long handle);

    private native boolean o(long handle);

    private native void p(long handle);

    private native void r(long handle);

    private native void s(long handle);
}
