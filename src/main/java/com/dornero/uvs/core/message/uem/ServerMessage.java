/*
 * Serializes a server notice of type 0x57 whose layout depends on the type code: 1 sends a fixed
 * body, 2 sends only the header and padding, and -1 sends the reason as UTF-16LE text. getBodySize
 * encodes the reason into payload as a side effect and writeBody copies it, so getBodySize has to
 * run first, as prepare does; onRecycle drops the payload.
 */
package com.dornero.uvs.core.message.uem;

import com.dornero.uvs.core.message.BufferedMessage;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class ServerMessage extends BufferedMessage {

    private static final int FROM_USER_DISCONNECT = 1;
    private static final int FROM_SERVER_SIMPLE_NOTIFY = 2;
    private static final int FROM_SERVER_DISCONNECT_REASON = -1;

    private int type;
    private String reason;
    byte[] payload;

    @Override
    public int getBodySize() {
        // 108 covers the fixed part of each layout; with reason "ab" under type -1 the payload is
        // 4 bytes and the size becomes 112, exactly what writeBody writes.
        final int HEADER_SIZE = 108;
        int bodySize = HEADER_SIZE;
        if (reason != null && type == FROM_SERVER_DISCONNECT_REASON) {
            try {
                payload = reason.getBytes("UTF-16LE");

                bodySize += payload.length; // reason bytes
            } catch (UnsupportedEncodingException e) {
                // A zero size makes BufferPool.obtain throw, so an encoding failure stops
                // construction.
                bodySize = 0;
                payload = null;
                e.printStackTrace();
            }
        }
        return bodySize;
    }

    @Override
    public void onRecycle() {
        payload = null;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("UEM(ServerMessage) - ");

        switch (type) {
         case FROM_USER_DISCONNECT:
             builder.append("type( disconnection by user ) ");
             break;
         case FROM_SERVER_SIMPLE_NOTIFY:
             builder.append("type( simple notification ) ");
             break;
         case FROM_SERVER_DISCONNECT_REASON:
             builder.append("type( simple notification and disconnect ), ");
             builder.append("reason( ");
             builder.append(reason);
             builder.append(" ");
             break;
         default:
             builder.append("invalid type");
             break;
        }

        return builder.toString();
    }

    @Override
    public void writeBody(ByteBuffer buffer) {
        writeHeader(buffer, (byte) 0x57);
        switch (type) {
            // Body length 64 is the type, 12 padding bytes and the 48 padding bytes written after
            // the switch.
            case FROM_USER_DISCONNECT: // disconnect by user
                buffer.putInt(64); // body length
                buffer.putInt(type);

                // padding
                buffer.putInt(0x00000000);
                buffer.putInt(0x00000000);
                buffer.putInt(0x00000000);

                break;
            case FROM_SERVER_SIMPLE_NOTIFY: // simple notification
                break;
            // xmlBytes is the payload with four trailing zero bytes; for a 4-byte payload it is 8
            // long and the body length is 8 + 12 + 4 + 48 = 72. The case has no break and runs
            // into default, which only breaks, before the shared padding.
            case FROM_SERVER_DISCONNECT_REASON: // get payload ready
                final int XML_SIZE_INFO_SIZE = 4;
                byte[] xmlBytes = new byte[payload.length + XML_SIZE_INFO_SIZE];

                System.arraycopy(payload, 0, xmlBytes, 0, payload.length);

                int BODY_PREFIX_SIZE = 12;
                buffer.putInt(xmlBytes.length + BODY_PREFIX_SIZE + XML_SIZE_INFO_SIZE + 48); // body length
                buffer.putInt(type);
                buffer.putInt(0);
                buffer.putInt(xmlBytes.length);
                buffer.put(xmlBytes);
                buffer.putInt(0);
            default:
                break;
        }

        // padding
        for (int i=0; i<12; i++) {
            buffer.putInt(0);
        }
    }

    public ServerMessage(int type, String reason) {
        this.type = type;
        this.reason = reason;

        prepare();
    }
}
