package com.dornero.uvs.core.jar;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Binary data sent after a message, such as a captured frame. Its buffer's limit is its size, and
 * release hands it back to whoever owns it.
 */
public interface Attachment {
    public int writeTo(OutputStream stream) throws IOException;

    public ByteBuffer getByteBuffer();

    public void release();
}
