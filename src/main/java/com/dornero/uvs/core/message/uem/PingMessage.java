/*
 * Serializes a single integer code as a message of type 0x51, and shows that code in toString.
 */
package com.dornero.uvs.core.message.uem;

import com.dornero.uvs.core.message.BufferedMessage;

import java.nio.ByteBuffer;

public class PingMessage extends BufferedMessage {

    int code;

    @Override
    public int getBodySize() {
        return 8 + 8 + 4 + 16 + 12;
    }

    @Override
    public void onRecycle() {

    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("UEM( Ping ) - ");
        builder.append("code : ");
        builder.append(code);

        return builder.toString();
    }

    @Override
    public void writeBody(ByteBuffer buffer) {
        // Writes 36 header bytes, a body length of 4 and the code, 44 bytes in all within the 48
        // that getBodySize asks for.
        writeHeader(buffer, (byte) 0x51);

        // body length
        buffer.putInt(4);

        // body
        buffer.putInt(code);
    }

    public PingMessage(int code) {
        this.code = code;

        prepare();
    }
}
