/*
 * Builds a fixed-size message with type byte 0x5D whose body carries the enabled flag as a
 * two-byte value, followed by constant fields.
 */
package com.dornero.uvs.core.message.uem;

import com.dornero.uvs.core.message.BufferedMessage;

import java.nio.ByteBuffer;

public class BooleanStateMessage extends BufferedMessage {

    private boolean enabled;

    @Override
    public void writeBody(ByteBuffer buffer) {
        // The declared 33 counts the bytes after it, 2 + 2 + 1 + 4 + 8 + 16; with the 36-byte
        // header and the length field, 73 bytes go into the 100-byte buffer, and flip sets the
        // limit at 73.
        writeHeader(buffer, (byte) 0x5D);

        // body length
        buffer.putInt(33);

        // body
        // boolean state_flag
        if (enabled) {
            buffer.putShort((short) 1);
        } else {
            buffer.putShort((short) 0);
        }

        buffer.putShort((short) 1);

        buffer.put((byte)1);
        buffer.putInt(-1);
        buffer.putShort((short) 0);
        buffer.putShort((short) 0);
        buffer.putShort((short) 0);
        buffer.putShort((short) 0);
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(0);
    }

    public BooleanStateMessage (boolean enabled) {
        this.enabled = enabled;
        prepare();
    }

    @Override
    public int getBodySize() {
        return 8 + 8 + 4 + 16 + 64;
    }

    @Override
    public void onRecycle() {

    }
}
