/*
 * Serializes a lock value as a message of type 0x52, followed by one zero int.
 */
package com.dornero.uvs.core.message.uem;

import com.dornero.uvs.core.message.BufferedMessage;

import java.nio.ByteBuffer;

public class ScreenLockMessage extends BufferedMessage {

    int lock;

    @Override
    public int getBodySize() {
        return 8 + 8 + 4 + 16 + 12 + 4;
    }

    @Override
    public void onRecycle() {

    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("UEM( ScreenLock ) - ");
        builder.append("lock : ");
        builder.append(lock);
        return builder.toString();
    }

    @Override
    public void writeBody(ByteBuffer buffer) {
        // Body length 8 counts the lock and the zero int; header, length field and body fill 48 of
        // the 52 requested bytes.
        writeHeader(buffer, (byte) 0x52);

        // body length
        buffer.putInt(8);

        // body
        buffer.putInt(lock);
        buffer.putInt(0);
    }

    public ScreenLockMessage(int lock) {
        this.lock = lock;
        prepare();
    }
}
