/*
 * Provides length-prefixed string and byte-array helpers and the Message2 base class that each
 * message type extends. send writes a message's type and request flag into an EntryBuffer's
 * header, then encodes the body into that entry's ByteBuffer and flips it for reading.
 */
package com.dornero.uvs.core.jar.channel.message;

import com.dornero.uvs.core.jar.channel.EntryBuffer;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class MessageCodec
{
    static final Charset utf8 = Charset.forName("UTF-8");

    public static boolean writeString(ByteBuffer buffer, String data)
    {
        byte[] bytes = data.getBytes(utf8);

        boolean isOk = true;
        int byteLength = bytes.length;

        // When the whole string does not fit, only remaining minus 4 bytes are written, with that
        // count as the length. With 10 bytes left and a 12-byte string, length 6 and the first 6
        // bytes are written and false is returned.
        if ( buffer.remaining() < byteLength+4 )
        {
            isOk = false;

            int m = buffer.remaining() - 4;
            buffer.putInt(m);
            buffer.put(bytes, 0, m );
        }
        else
        {
            buffer.putInt(byteLength);
            buffer.put(bytes, 0, byteLength );
        }

        return isOk;
    }

    public static String readString(ByteBuffer buffer)
    {
        int textLength = readLength(buffer);
        byte[] textBytes = new byte[textLength];
        buffer.get(textBytes);
        String text = new String(textBytes, utf8);

        return text;
    }

    public static boolean writeBytes(ByteBuffer buffer, byte[] data)
    {
        buffer.putInt(data.length);
        buffer.put(data);
        return true;
    }

    public static byte[] readBytes(ByteBuffer buffer)
    {
        int length = readLength(buffer);
        byte[] textBytes = new byte[length];
        buffer.get(textBytes);
        return textBytes;
    }

    private static int readLength(ByteBuffer buffer)
    {
        int length = buffer.getInt();
        // Checking against remaining before allocating keeps a corrupt length from creating an
        // oversized array.
        if ( length < 0 || length > buffer.remaining() )
        {
            throw new BufferUnderflowException();
        }
        return length;
    }

    public static abstract class Message2
    {
        public abstract int getType();
        public abstract boolean isRequest();

        public abstract void encode(ByteBuffer buffer);

        public void send(EntryBuffer entryBuffer)
        {
            entryBuffer.setHeader(this.getType(), isRequest());

            ByteBuffer buffer = entryBuffer.getBuffer();
            // clear sets the position to 0 so earlier content is overwritten; flip then sets the
            // limit to the encoded length for the reader.
            buffer.clear();

            encode(buffer);
            buffer.flip();
        }
    }
}
