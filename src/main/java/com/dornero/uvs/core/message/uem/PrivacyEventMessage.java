/*
 * Serializes an integer code as a message of type 0x53, followed by a constant 10000 and four zero
 * ints.
 */
package com.dornero.uvs.core.message.uem;

import com.dornero.uvs.core.message.BufferedMessage;

import java.nio.ByteBuffer;

public class PrivacyEventMessage extends BufferedMessage {

    int code;

    @Override
    public int getBodySize() {
        return 8 + 8 + 4 + 16 + 32;
    }

    @Override
    public void onRecycle() {

    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("UEM : PrivacyEvent - ");
        builder.append("code : ");
        builder.append(code);
        return builder.toString();
    }

    @Override
    public void writeBody(ByteBuffer buffer) {
        // The body length of 24 counts the six ints after it; with the 36-byte header and the
        // length field, 64 of the 68 requested bytes are written.
        writeHeader(buffer, (byte) 0x53);

        // body length
        buffer.putInt(24);

        // body
        buffer.putInt(code);
        buffer.putInt(10000);
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(0);
    }

    public PrivacyEventMessage(int code) {
        this.code = code;
        prepare();
    }
}
