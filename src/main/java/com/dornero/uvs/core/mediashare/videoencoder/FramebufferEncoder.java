/*
 * Captures frames through an EntryCallbacks object on a VideoRequestHandler thread, and hands a
 * frame to the BufferProvider only when an update has been asked for. Each onFrame writes a header
 * and an encoded image into a MediaBuffer and parks it in the inner BufferPool. flushPending then
 * takes the newest parked buffer, recycles the older ones and submits it, but only if
 * updateRequested is set. requestUpdate, forceUpdate and resume set that flag and flush at once,
 * so a request is answered by the latest frame already captured or by the next one. start must run
 * first, because it sets running, the provider and the open pool.
 */
package com.dornero.uvs.core.mediashare.videoencoder;

import android.util.Log;

import com.dornero.uvs.core.jar.EntryCallbacks;
import com.dornero.uvs.core.mediashare.BufferProvider;
import com.dornero.uvs.core.mediashare.MirroringInfo;
import com.dornero.uvs.core.mediashare.VideoInfo;
import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

public class FramebufferEncoder implements MediaEvent, VideoRequestHandler.Callback {
    EntryCallbacks encoder;
    VideoRequestHandler thread;
    MirroringInfo mirrorInfo = null;
    BufferProvider buffers;
    private boolean running = false;
    /**
     * Serializes the bodies of onFrame, requestUpdate and setMirrorInfo, and with them every call
     * of flushPending.
     */
    private Object lock = new Object();
    private BufferPool pool = new BufferPool();
    /**
     * Cleared only once a buffer has actually been submitted, so a request made while the pool is
     * empty stays pending until the next captured frame.
     */
    AtomicBoolean updateRequested = new AtomicBoolean(false);

    public FramebufferEncoder(EntryCallbacks encoder) {
        this.encoder = encoder;
    }

    @Override
    public void setListener(EncoderListener listener) {

    }


    @Override
    public synchronized void start(FrameProcessor vs, VideoInfo vi, MirroringInfo msi, BufferProvider pool) {
        mirrorInfo = msi;
        if (mirrorInfo == null) {
            throw new IllegalStateException("msi is not setted!!!!!!!!!!!!!");
        }

        if (vs != null) {
            Log.e("vess", "cannot use vs");
        }

        buffers = pool;

        // Reopened on each start, so buffers released after an earlier stop are queued again
        // instead of being recycled.
        this.pool.open();

        // The handler thread is created only once; a second start while it exists just refreshes
        // mirrorInfo and the buffer provider.
        if (thread == null) {
            thread = new VideoRequestHandler("test", this);
            thread.startHandler();
            thread.startFrames();
        }

        running = true;
    }

    @Override
    public synchronized void stop() {
        // From here on captureFramebuffer and flushPending return early.
        running = false;
        if (thread != null) {
            thread.stopHandler();
            thread = null;
        }

        pool.close();
    }

    @Override
    public void pause() {
        if (thread != null) {
            thread.pauseFrames();
        }
    }

    @Override
    public void resume() {
        if (thread != null) {
            thread.resumeFrames();
            requestUpdate(false);
        }
    }

    @Override
    public void forceUpdate() {
        requestUpdate(false);
    }

    private void flushPending() {
        // Before start or after stop nothing is submitted, and the pending flag is left as it is.
        if (!running) return;

        if (updateRequested.get()) {
            // acquireLatest returns the newest capture and recycles the older ones, so a slow
            // consumer gets only the most recent frame.
            MediaBuffer buffer = pool.acquireLatest();
            if (buffer != null) {
                buffers.submit(buffer);
                updateRequested.set(false);
            }
        }
    }

    @Override
    public void requestUpdate(boolean mayCaptureNow) {
        synchronized (lock) {
            updateRequested.set(true);
            flushPending();
        }
    }

    @Override
    public void setMirrorInfo(MirroringInfo msi) {
        synchronized (lock) {
            this.mirrorInfo = msi;
            int w, h, mv;
            // Old-style info uses the full bounds; otherwise the mirror bounds are used and
            // swapped when the remote mirror value is not a multiple of 180, e.g. 1280x720 with a
            // value of 90 becomes 720x1280 before it reaches setCaptureInfo.
            if (msi.isOld()) {
                w = msi.getBounds().width();
                h = msi.getBounds().height();
                mv = msi.getSourceRotation();
            } else {
                w = msi.getMirrorBounds().width();
                h = msi.getMirrorBounds().height();
                mv = msi.getSourceRotation();
                if (msi.getRemoteMirrorValue() % 180 != 0) {
                    int tmp = w;
                    w = h;
                    h = tmp;
                }
            }

            encoder.setCaptureInfo(w, h, mv);
        }
    }

    @Override
    public void onFrame() {
        synchronized (lock) {
            MirroringInfo msi = this.mirrorInfo;
            int w, h, mv;
            // No swap is done here, and for new-style info the remote mirror value, not the source
            // rotation, is passed as the rotation.
            if (msi.isOld()) {
                w = msi.getBounds().width();
                h = msi.getBounds().height();
                mv = msi.getSourceRotation();
            } else {
                w = msi.getMirrorBounds().width();
                h = msi.getMirrorBounds().height();
                mv = msi.getRemoteMirrorValue();
            }

            // The capture result is ignored; flushPending still runs, so a pending request can be
            // met by a frame captured earlier.
            captureFramebuffer(w, h, 80, mv, msi.isOld());
            flushPending();
        }
    }

    public boolean captureFramebuffer(
            int w, int h,
            int quality,
            int rotation,
            boolean old) {
        if (!running) return false;

        if (encoder == null) {
            Log.e("vess", "captureFramebuffer - fbc is null ");
            return false;
        }

        MediaBuffer buffer = acquireBuffer();
        if (buffer == null) {
            Log.e("vess", "captureFramebuffer - no free MB");
            return false;
        }

        ByteBuffer data = buffer.getBuffer();
        ((Buffer) data).clear();
        // Old-style frames get a fixed 16-byte header written by hand, with width and height as
        // shorts; new-style frames get VideoMeta packed into the buffer, leaving the position just
        // after it.
        if (old) {
            data.put((byte) 0);
            data.put((byte) 0);
            data.putShort((short) 1);
            data.putShort((short) 0);
            data.putShort((short) 0);
            data.putShort((short) w);    // width
            data.putShort((short) h);   // height
            data.putInt(9);
        } else {
            buffer.getVideoMeta().setId(mirrorInfo.getId());
            buffer.getVideoMeta().setSize(w, h);
            buffer.getVideoMeta().setBounds(mirrorInfo.getMirrorBounds());
            buffer.getVideoMeta().setRotation(rotation);
            buffer.getVideoMeta().setMode((byte) 0);
            buffer.pack();
        }

        // Four bytes after the header are kept for the image length: the encoder writes the image
        // from imgStart, then putInt fills the gap. With the 16-byte old header the image starts
        // at 20, and a 1000-byte image gives a limit of 1020 after flip.
        int imgStart = data.position() + 4;
        int imgLength = encoder.getFramebuffer(data, imgStart, w, h, quality);
        data.putInt(imgLength);
        ((Buffer) data).position(imgStart + imgLength);
        ((Buffer) data).flip();

        // The filled buffer is parked in the local pool rather than submitted; flushPending
        // decides whether it leaves.
        pool.release(buffer);
        return true;
    }

    private MediaBuffer acquireBuffer() {
        // A parked buffer is reused only when at least two are queued, which keeps the newest for
        // flushPending; otherwise a fresh one comes from the provider.
        MediaBuffer buffer = pool.acquire();
        if (buffer == null) {
            buffer = buffers.acquire(0, true);
        }
        return buffer;
    }


    /**
     * Holds captured buffers oldest first; while closed, anything released is recycled at once.
     */
    static final class BufferPool {
        private LinkedList<MediaBuffer> buffers = new LinkedList<MediaBuffer>();
        private boolean open = false;

        public void open() {
            open = true;
        }

        private void drainBuffers() {
            MediaBuffer b;
            while ((b = buffers.pollFirst()) != null) {
                b.recycle();
            }
        }

        public synchronized void close() {
            open = false;
            drainBuffers();
        }

        public synchronized void release(MediaBuffer buffer) {
            if (!open) {
                Log.e("vess", "stopped : finish immediately");
                buffer.recycle();
            } else {
                buffers.add(buffer);
            }
        }

        public synchronized MediaBuffer acquire() {
            // Returns the oldest buffer only if two or more are queued; with one or none it
            // returns null, so the last frame stays available.
            return buffers.size() >= 2 ? buffers.pollFirst() : null;
        }

        public synchronized MediaBuffer acquireLatest() {
            if (buffers.size() == 0) return null;

            // The newest buffer is removed first, then drainBuffers recycles every older one,
            // leaving the queue empty.
            MediaBuffer last = buffers.pollLast();
            drainBuffers();
            return last;
        }
    }
}
