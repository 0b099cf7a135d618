/*
 * Hands out heap ByteBuffers from one shared pool, reusing buffers of 10240 bytes or more and
 * allocating smaller ones fresh each time. Both methods are synchronized on the single instance,
 * so callers on any thread share one free list.
 */
package com.dornero.uvs.core.message;

import java.nio.ByteBuffer;
import java.util.LinkedList;

public class BufferPool {
    private static final BufferPool instance = new BufferPool();

    public static BufferPool getInstance() {
        return instance;
    }

    private BufferPool() {
    }

    public LinkedList<ByteBuffer> freeBuffers = new LinkedList<>();

    synchronized ByteBuffer obtain(int capacity) {
        if (capacity == 0) {
            throw new IllegalArgumentException("size is zero");
        }

        ByteBuffer buffer;
        // Only the head of the free list is tried: with a pooled 16384-byte buffer, a request for
        // 12000 gets that buffer, while a request for 20000 puts it back at the tail and allocates
        // 20000 bytes.
        if (capacity >= 10240) {
            buffer = freeBuffers.poll();

            if (buffer == null) { // fresh allocate
                buffer = ByteBuffer.allocate(capacity);
            } else {
                if (buffer.capacity() < capacity) { // if space is not enough for capacity
                    freeBuffers.add(buffer); // rollback taken buffer
                    buffer = ByteBuffer.allocate(capacity); // fresh allocate
                }
            }
        } else {
            buffer = ByteBuffer.allocate(capacity);
        }

        buffer.clear();

        return buffer;
    }

    public synchronized void recycle(ByteBuffer released) {
        if (released == null) {
            return;
        }

        if (released.capacity() >= 10240) {
            freeBuffers.add(released);
        }
    }
}
