package com.dornero.uvs.core.jar;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.AbstractList;
import java.util.LinkedList;

/**
 * Captures the framebuffer into one reusable ARGB bitmap and PNG-compresses it on a worker thread
 * into one of two direct buffers. Each buffer is 1920 * 1080 * 4 = 8,294,400 bytes. The result is
 * sent over the remote channel.
 */
public class CaptureControl {
    // thread
    CaptureThread thread = null;
    BufferPool bufferPool = new BufferPool(2, 1920 * 1080 * 4);
    EntryEx entry;

    Bitmap bitmap = null;
    boolean busy = false;

    public CaptureControl(EntryEx entry) {
        this.entry = entry;
    }

    /**
     * Waits at most 4 s for a running capture thread before recycling the shared bitmap.
     */
    public synchronized void release() {
        if (thread != null && thread.isAlive()) {
            try {
                thread.join(4000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if(bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Only one capture runs at a time. busy is set in obtainBitmap and cleared by the worker after
     * compression, or here with the buffer returned when the framebuffer read fails. When busy or
     * out of buffers, the request is dropped with a log line only.
     */
    public synchronized void capture(long timestamp, int left, int top, int w, int h, int quality, int scale, int pixelFormat) {
        if(isBusy()) {
            Log.e("CaptureControl", "capture - source bitmap is being used");
            return;
        }
        ByteBuffer dstBuffer = bufferPool.acquire();
        if(dstBuffer == null ) {
            Log.e("CaptureControl", "no free dst buffer");
            return;
        }
        Bitmap bitmap = obtainBitmap(w, h);

        if(entry.native_getFramebufferToBitmap(bitmap, w, h, quality) == 0) {
            Log.e("CaptureControl", "cannot capture framebuffer");
            bufferPool.recycle(dstBuffer);
            markBitmapFree(bitmap);
            return;
        }
        thread = new CaptureThread(timestamp, left, top, w, h, quality, scale, pixelFormat, bitmap, dstBuffer);
        thread.start();
    }

    /**
     * Clears and then flips the buffer, so limit() is the compressed byte count. Android ignores
     * the quality value 90 for PNG, which is lossless.
     */
    public int compressPng(Bitmap bitmap, ByteBuffer dst) {
        dst.clear();
        bitmap.compress(Bitmap.CompressFormat.PNG,90, asOutputStream(dst));
        dst.flip();
        return  dst.limit();
    }

    private synchronized boolean isBusy() {
        return busy;
    }

    /**
     * The bitmap is recreated only when the size changes. busy is set under the same lock that
     * hands the bitmap out.
     */
    private synchronized Bitmap obtainBitmap(int w, int h) {
        Log.i("CaptureControl", "getBitmap : "+w + ", "+h);
        if(bitmap == null ) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } else {
            if(bitmap.getWidth() != w || bitmap.getHeight() != h) {
                // release
                bitmap.recycle();
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
        }
        busy = true;
        return bitmap;
    }

    private synchronized void markBitmapFree(Bitmap bitmap) {
        busy = false;
    }

    /**
     * Fixed-size pool. acquire() returns null instead of blocking when empty, and buffers come
     * back through CaptureFrame.release().
     */
    class BufferPool {
        AbstractList<ByteBuffer> buffers = new LinkedList<>();
        BufferPool(int count, int bufferSize) {
            for(int i=0;i<count;i++) {
                ByteBuffer b = ByteBuffer.allocateDirect(bufferSize);
                buffers.add(b);
            }
        }

        synchronized ByteBuffer acquire() {
            if(buffers.size() > 0) {
                return buffers.remove(0);
            }
            return null;
        }

        synchronized void recycle(ByteBuffer buffer) {
            buffers.add(buffer);
        }
    }

    class CaptureFrame implements Attachment {
        ByteBuffer buffer;
        BufferPool pool;

        CaptureFrame(BufferPool pool, ByteBuffer buffer) {
            this.buffer = buffer;
            this.pool = pool;
        }

        @Override
        public int writeTo(OutputStream stream) throws IOException {
            final int size = buffer.limit();
            ByteBuffer src = buffer.duplicate();
            ((Buffer) src).position(0);
            byte[] data = new byte[size];
            src.get(data);
            stream.write(data, 0, size);

            return size;
        }

        @Override
        public ByteBuffer getByteBuffer() {
            return buffer;
        }

        @Override
        public void release() {
            pool.recycle(this.buffer);
        }
    }

    class CaptureThread extends Thread {
        long timestamp;
        int left, top, width, height, quality, scale, format;


        Bitmap bitmap;
        ByteBuffer buffer;
        CaptureThread(long timestamp, int left, int top, int width, int height, int quality, int scale, int format,
                Bitmap bitmap, ByteBuffer buffer) {
            this.timestamp = timestamp;
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.quality = quality;
            this.scale = scale;
            this.format = format;
            this.bitmap = bitmap;
            this.buffer = buffer;
        }

        @Override
        public void run() {
            // The bitmap is freed right after compression, so the next capture can reuse it while
            // this frame is still being sent. The buffer goes back to the pool only when the frame
            // is released.
            int size = compressPng(bitmap, buffer);
            markBitmapFree(bitmap);
            entry.getRemoteChannel().sendNineValueRequest(timestamp, left, top, width, height, quality, scale, format, size,
                    new CaptureFrame(bufferPool, buffer));
        }
    }

    /**
     * Writes land at the buffer's current position. The buffer never grows past its capacity.
     */
    public static OutputStream asOutputStream(final ByteBuffer buffer) {
        return new OutputStream() {
            @Override
            public synchronized void write(int b) {
                buffer.put((byte)b);
            }
            @Override
            public synchronized void write(byte[] array, int offset, int length) {
                buffer.put(array, offset, length);
            }
        };
    }
}
