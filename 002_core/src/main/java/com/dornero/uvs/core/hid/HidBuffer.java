/*
 * Keeps a static pool of reusable 1024-byte direct byte buffers that callers fill, hand off, and
 * return through recycle or release. obtain takes the first pooled instance, or allocates a new
 * one and logs an error when the pool is empty. It then marks the instance in use and clears it.
 * recycle puts an instance back only while that mark is set, so recycling the same instance twice
 * adds it once.
 */
package com.dornero.uvs.core.hid;

import android.util.Log;

import com.dornero.uvs.core.sendqueue.Releasable;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.NoSuchElementException;

public class HidBuffer implements Releasable {
    private static final Object POOL_LOCK = new Object();
    private boolean inUse = false;

    private static LinkedList<HidBuffer> POOL = new LinkedList<HidBuffer>();
    static {
        // The pool starts with 100 instances. When more are out at once, obtain allocates extra
        // ones, and recycling those adds them to the pool, so it can grow past 100.
        for (int i = 0 ; i < 100 ; i++) {
            synchronized (POOL) {
                POOL.add(new HidBuffer());
            }
        }
        HexLookup.initTable();
    }

    public static HidBuffer obtain() {
        HidBuffer hb;
        synchronized (POOL_LOCK) {
            try {
                hb = POOL.removeFirst();
            } catch (NoSuchElementException e) {
                hb = new HidBuffer();
                Log.e("HIDBuffer", "new hb is requested ====================== ");
            }
            hb.inUse = true;
        }
        // clear sets position to 0 and limit to the full 1024 capacity, so every obtained buffer
        // starts empty for relative puts.
        hb.clearBuffer();
        return hb;
    }

    private HidBuffer() { }

    private ByteBuffer buffer = ByteBuffer.allocateDirect(1024);

    public ByteBuffer getBuffer() {
        return buffer;
    }

    private void clearBuffer() {
        buffer.clear();
    }

    public void recycle() {
        synchronized (POOL_LOCK) {
            if (inUse) {
                inUse = false;
                clearBuffer();
                POOL.add(this);
            }
        }
    }



    private void appendHex(StringBuilder builder, byte[] buffer, int offset, int length) {
        for (int ix = offset; ix < offset + length ; ix++) {
            builder.append(HexLookup.toHex(buffer[ix])).append(" ");
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("HIDBuffer=[");
        builder.append("size=").append(buffer.limit());

        builder.append(",buf={ ");
        appendHex(builder, buffer.array(), buffer.arrayOffset(), buffer.limit());
        builder.append("}");

        builder.append("]");
        return builder.toString();
    }

    @Override
    public void release() {
        recycle();
    }

    public static class HexLookup {
        static String[] HEX_TABLE = new String[256];

        static void initTable() {
            for (int i = 0 ; i < 256 ; i++) {
                // Prefixing "0" and keeping the last two characters pads single digits: 10 gives
                // "0A" and stays "0A", while 171 gives "0AB" and becomes "AB".
                String hex = "0" + Integer.toHexString(i&0xff).toUpperCase();
                HEX_TABLE[i] = hex.substring(hex.length() -2);
            }

        }

        static String toHex(byte b) {
            // Masking with 0xff maps negative bytes into 0..255, so (byte) -1 reads index 255,
            // "FF".
            return HEX_TABLE[b&0xff];
        }
    }
}
