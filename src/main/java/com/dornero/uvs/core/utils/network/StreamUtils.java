/*
 * Blocking helpers that read or skip an exact number of bytes. They loop over short reads or skips
 * and throw IOException when the stream ends first.
 */
package com.dornero.uvs.core.utils.network;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class StreamUtils {

    public static int readFully(InputStream is, ByteBuffer inputBuffer, int size)
            throws IOException {
        // Bytes are written into the backing array starting at arrayOffset, so the buffer must be
        // array-backed with room for size bytes; its current position is ignored.
        int offset = inputBuffer.arrayOffset();
        int remaining = size;
        do {
            int bytesRead = is.read(inputBuffer.array(), offset, remaining);

            if (bytesRead == -1) {
                throw new IOException("IO was shutdowned");
            }
            // For example, with size 10 and reads returning 4 and then 6, the loop ends after two
            // passes.
            remaining -= bytesRead;
            offset += bytesRead;
        } while (remaining > 0);
        // clear, then position(size), then flip leaves position 0 and limit size, ready to read
        // the bytes just filled.
        inputBuffer.clear();
        inputBuffer.position(size);
        inputBuffer.flip();

        return size;
    }

    public static void skipFully(InputStream is, long byteCount) throws IOException {
        do {
            long bytesSkipped = is.skip(byteCount);
            // When skip makes no progress, one read() separates end of stream from a stall and
            // counts as one skipped byte; with byteCount 0 the loop runs once and exits.
            if (bytesSkipped <= 0 && byteCount > 0) {
                if (is.read() == -1) {
                    throw new IOException("IO was shutdowned");
                }
                bytesSkipped = 1;
            }
            byteCount -= bytesSkipped;
        } while (byteCount > 0);
    }
}
