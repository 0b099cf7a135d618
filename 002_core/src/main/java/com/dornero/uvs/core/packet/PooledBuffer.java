/*
 * Base class for outgoing packets whose bytes live in a BufferPool buffer. reset asks the subclass
 * for its size, fills a pooled buffer through fillBuffer and flips it for reading. A reference
 * count, raised by acquire and lowered by release, decides when the buffer goes back to the pool
 * and onRecycled runs.
 */
package com.dornero.uvs.core.packet;

import com.dornero.uvs.core.jar.FrameSink;
import com.dornero.uvs.core.sendqueue.SendBuffer;

import java.nio.ByteBuffer;

public abstract class PooledBuffer implements SendBuffer.Releasable {
    ByteBuffer buffer;
    /**
     * Starts at 0, so a release with no prior acquire drops it to -1 and still recycles.
     */
    int refCount = 0;

    protected PooledBuffer() {
    }

    public final ByteBuffer getBuffer() {
        return buffer;
    }

    public abstract int payloadSize();

    public FrameSink getExtra() {
        return null;
    }

    public abstract void fillBuffer(ByteBuffer buffer);

    public final void reset() {
        int size = payloadSize();
        buffer = BufferPool.getInstance().obtain(payloadSize());
        buffer.clear();
        fillBuffer(buffer);
        // Flip sets the limit to the bytes written and the position to 0, ready for sending.
        buffer.flip();
    }

    /**
     * Writes 36 bytes: a two-byte marker, the type byte, a 0x01 byte and eight zero ints.
     */
    public static final void writeHeader(ByteBuffer buffer, byte type) {
        buffer.putShort((short) 0xf0ff);
        buffer.put(type);

        buffer.put((byte) 0x01);
        for (int i = 0; i < 8; i++) {
            buffer.putInt(0);
        }
    }

    public final synchronized void acquire() {
        refCount++;
    }

    abstract public void onRecycled();

    private final synchronized boolean releaseCount() {
        return --refCount > 0;
    }

    /**
     * Returns true only on the call that recycles. Example: after two acquires, the first release
     * returns false and the second returns true.
     */
    public final synchronized boolean releaseAndRecycle() {
        if (!releaseCount()) {
            // release 호출에 대해 recycle 성공/실패 여부를 반환한다.
            BufferPool.getInstance().recycle(buffer);
            buffer = null;
            onRecycled();
            return true;
        }
        return false;
    }

    @Override
    public void release() {
        releaseAndRecycle();
    }
}
