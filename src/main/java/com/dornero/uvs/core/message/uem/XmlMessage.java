/*
 * Serializes a string as UTF-8 text in a message of type 0x80, or 0x81 when an attachment is set.
 * getBodySize stores the encoded bytes in data for writeBody to copy, and onRecycle drops them and
 * releases the attachment.
 */
package com.dornero.uvs.core.message.uem;

import com.dornero.uvs.core.jar.Attachment;
import com.dornero.uvs.core.message.BufferedMessage;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class XmlMessage extends BufferedMessage {

    String xml;
    byte[] data;
    Attachment attachment = null;

    public XmlMessage(String xml) {
        this.xml = xml;

        prepare();
    }

    @Override
    public int getBodySize() {
        int bodySize = 0;
        try {
            data = xml.getBytes("UTF-8");
            // For "abc" the size is 8 + 8 + 4 + 16 + 8 + 3 = 47, while the layout without an
            // attachment writes 36 + 4 + 3 = 43 bytes.
            bodySize = 8 + 8 + 4 + 16 + 8 + data.length;

            if (attachment != null) {
                bodySize += 4;
            }

        } catch (UnsupportedEncodingException e) {
            bodySize = 0;
            data = null;
            e.printStackTrace();
        }
        return bodySize;
    }

    @Override
    public void onRecycle() {
        this.data = null;

        if (attachment != null) {
            attachment.release();
        }
    }

    @Override
    public String toString() {
        return "UEM : Xml - " + xml;
    }

    @Override
    public void writeBody(ByteBuffer buffer) {
        // With an attachment the body length counts the XML, the attachment's limit and the two
        // length ints, but only the XML bytes go into this buffer.
        if (attachment != null) {
            int xmlLength = data.length;
            int streamDataSize = attachment.getByteBuffer().limit();
            writeHeader(buffer, (byte) 0x81);
            buffer.putInt((xmlLength) + (streamDataSize) + 4 + 4); // body length
            buffer.putInt(xmlLength);
            buffer.putInt(streamDataSize);
            buffer.put(data);
        } else {
            int xmlLength = data.length;
            writeHeader(buffer, (byte) 0x80);
            buffer.putInt(xmlLength); // body length
            buffer.put(data);
        }
    }

    @Override
    public Attachment getAttachment() {
        return this.attachment;
    }
}
