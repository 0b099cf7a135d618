package com.dornero.uvs.core.frame;

import com.dornero.uvs.core.jar.Attachment;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the data of one frame in a direct byte buffer; the frame is recycled through its FramePool.
 */
public class FrameData implements Attachment {

    private int id;
    ByteBuffer buffer;
    private FramePool pool;
    public int width;
    public int height;
    public int depth;

    public static AtomicInteger idCounter = new AtomicInteger();

    public FrameData(int frameSize, FramePool pool) {
        // Capacity is fixed at frameSize bytes; clearBuffer resets position and limit but never
        // resizes the buffer.
        buffer = ByteBuffer.allocateDirect(frameSize);
        this.pool = pool;
        // Ids come from one atomic counter shared by every pool, so they stay unique across pools
        // and threads.
        id = idCounter.getAndIncrement();
    }


    /**
     * Clear the frame buffer before the frame is reused.
     */
    public void clearBuffer() {
        ((Buffer) buffer).clear();
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }


    /**
     * Sets the dimensions of the frame in the frame data
     */
    public void setDimensions(int width, int height, int depth) {
        this.width = width;
        this.height = height;
        this.depth = depth;
    }


    @Override
    public int writeTo(OutputStream os) throws IOException {
        int sz = buffer.limit();
        ByteBuffer src = buffer.duplicate();
        ((Buffer) src).position(0);
        byte[] data = new byte[sz];
        src.get(data);
        os.write(data, 0, sz);
        return sz;
    }

    @Override
    public ByteBuffer getByteBuffer() {
        return buffer;
    }

    @Override
    public void release() {

        // With no pool the frame is just dropped; with a pool it goes back to the free queue and
        // should not be used afterwards.
        if (pool != null)
            pool.recycle(this);
    }

    @Override
    public String toString() {
        return "FrameData=[id=" + id + ",w:" + width + ",h:" + height + ",size:" + buffer.limit() + "]";
    }


}
