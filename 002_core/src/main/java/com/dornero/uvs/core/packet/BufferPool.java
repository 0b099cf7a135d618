/*
 * Process-wide singleton that hands out ByteBuffers and keeps large released ones for reuse. Both
 * obtain and recycle are synchronized on the single instance, so callers on several threads share
 * one free list.
 */
package com.dornero.uvs.core.packet;

import java.nio.ByteBuffer;
import java.util.LinkedList;

public class BufferPool {
    private static final BufferPool instance = new BufferPool();

    public static BufferPool getInstance() {
        return instance;
    }

    private BufferPool() {
    }

    public LinkedList<ByteBuffer> freeBuffers = new LinkedList<ByteBuffer>();

    // Only buffers of at least 0x2800 bytes are pooled; smaller ones are always freshly allocated.
    synchronized ByteBuffer obtain(int size) {
        // A negative size is not caught here and reaches ByteBuffer.allocate.
        if (size == 0)
            throw new IllegalArgumentException("size is zero");

        ByteBuffer buffer;
        // Only the head of the free list is tried. Example: a request for 0x3000 with a 0x2800
        // head puts that buffer back at the tail and allocates a fresh one.
        if (size >= 0x2800) {
            buffer = freeBuffers.poll();
            if (buffer == null) {
                buffer = ByteBuffer.allocate(size);
            } else {
                if (buffer.capacity() < size) {
                    freeBuffers.add(buffer);
                    buffer = ByteBuffer.allocate(size);
                }
            }
        } else {
            buffer = ByteBuffer.allocate(size);
        }
        // A reused buffer can be larger than size, and after clear its limit is the full capacity.
        buffer.clear();
        return buffer;
    }

    public synchronized void recycle(ByteBuffer buffer) {
        if (buffer != null) {
            if (buffer.capacity() >= 0x2800)
                freeBuffers.add(buffer);
        }
    }
}
