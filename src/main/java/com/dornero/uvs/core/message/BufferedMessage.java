/*
 * Base for messages that serialize themselves once into a pooled buffer. prepare sizes the buffer
 * with getBodySize, fills it with writeBody and flips it so position is 0 and limit marks the
 * bytes written; acquire and release count holders until the buffer is recycled.
 */
package com.dornero.uvs.core.message;

import com.dornero.uvs.core.jar.Attachment;
import com.dornero.uvs.core.send.SendBuffer;

import java.nio.ByteBuffer;

public abstract class BufferedMessage implements SendBuffer.Releasable {

    int refCount = 0;

    public abstract int getBodySize();

    public abstract void onRecycle();

    public abstract void writeBody(ByteBuffer buffer);

    public Attachment getAttachment() {
        return null;
    }

    ByteBuffer buffer;

    protected BufferedMessage() {
    }

    public final ByteBuffer getBuffer() {
        return buffer;
    }

    public final void prepare() {
        getBodySize();
        buffer = BufferPool.getInstance().obtain(getBodySize());
        buffer.clear();
        writeBody(buffer);
        buffer.flip();
    }

    /**
     * Writes 36 bytes: a two-byte marker, the type, a version byte and 32 zero bytes, matching the
     * leading 8 + 8 + 4 + 16 in the subclass sizes.
     */
    public static final void writeHeader(ByteBuffer buffer, byte type) {
        buffer.putShort((short) 0xF0FF);

        final byte version = 0x01;
        buffer.put(type);
        buffer.put(version);

        // add padding
        for (int i=0; i<8; i++) {
            buffer.putInt(0x00000000);
        }
    }

    public final synchronized void acquire() {
        refCount++;
    }

    private final synchronized boolean decrement() {
        refCount--;

        return refCount > 0;
    }

    /**
     * Without any acquire, one release takes the count to -1 and recycles; after two acquires the
     * first release leaves 1 and returns false.
     */
    public final synchronized boolean release() {
        if (!decrement()) {
            BufferPool.getInstance().recycle(buffer);
            buffer = null;
            onRecycle();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void releaseData() {
        release();
    }
}
