/*
 * Captures a frame through an EntryCallbacks object on every VideoRequestHandler callback and
 * submits it straight to the BufferProvider, with no pending-update check. setMirrorInfo passes
 * the capture size and rotation to the callbacks object. onFrame works out size and rotation again
 * from the stored info before calling captureFramebuffer. Update requests, forceUpdate and the
 * listener are ignored, and the FrameProcessor given to start is not used. start must run first,
 * since it sets the buffer provider and running.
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

public class ScreenshotEncoder implements MediaEvent, VideoRequestHandler.Callback {
    MirroringInfo mirrorInfo = null;
    EntryCallbacks encoder;
    VideoRequestHandler thread;
    BufferProvider mediaBuffers;
    private boolean running = false;
    /**
     * Serializes setMirrorInfo and onFrame, which share mirrorInfo.
     */
    private Object lock = new Object();

    public ScreenshotEncoder(EntryCallbacks encoder) {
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
            Log.e("VEScreenshotD", "cannot use vs");
        }

        mediaBuffers = pool;

        // The handler is created once and kept until stop.
        if (thread == null) {
            thread = new VideoRequestHandler("test", this);
            thread.startHandler();
            thread.startFrames();
        }

        running = true;
    }

    @Override
    public synchronized void stop() {
        // Cleared before the handler stops, so captureFramebuffer returns null from then on.
        running = false;
        if (thread != null) {
            thread.stopHandler();
            thread = null;
        }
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
        }
    }

    @Override
    public void forceUpdate() {

    }

    @Override
    public void requestUpdate(boolean mayCaptureNow) {

    }

    @Override
    public void setMirrorInfo(MirroringInfo msi) {
        synchronized (lock) {
            this.mirrorInfo = msi;
            int w, h, mv;
            // Old-style info uses the full bounds; otherwise the mirror bounds are used and
            // swapped when the remote mirror value is not a multiple of 180, e.g. 1280x720 at 270
            // becomes 720x1280.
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
            // No swap is done here, and for new-style info the remote mirror value is passed as
            // the rotation.
            if (msi.isOld()) {
                w = msi.getBounds().width();
                h = msi.getBounds().height();
                mv = msi.getSourceRotation();
            } else {
                w = msi.getMirrorBounds().width();
                h = msi.getMirrorBounds().height();
                mv = msi.getRemoteMirrorValue();
            }

            MediaBuffer b = captureFramebuffer(w, h, 80, mv, msi.isOld());
            // When capture fails nothing is submitted, and no retry is scheduled.
            if (b == null) return;

            mediaBuffers.submit(b);
        }
    }

    private MediaBuffer captureFramebuffer(
            int w, int h,
            int quality,
            int rotation,
            boolean old) {
        // When stopped, or without a callbacks object, this returns null before any buffer is
        // taken.
        if (!running) return null;

        if (encoder == null) {
            Log.e("VEScreenshotD", "captureFramebuffer - fbc is null ");
            return null;
        }

        MediaBuffer mb = mediaBuffers.acquire(0, true);
        if (mb == null) {
            Log.e("VEScreenshotD", "captureFramebuffer - no free MB");
            return null;
        }

        ByteBuffer data = mb.getBuffer();
        ((Buffer) data).clear();
        // Old-style frames get a hand-written 16-byte header with width and height as shorts;
        // new-style frames get packed VideoMeta.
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
            mb.getVideoMeta().setId(mirrorInfo.getId());
            mb.getVideoMeta().setSize(w, h);
            mb.getVideoMeta().setBounds(mirrorInfo.getMirrorBounds());
            mb.getVideoMeta().setRotation(rotation);
            mb.getVideoMeta().setMode((byte) 0);
            mb.pack();
        }

        // Four bytes after the header hold the length: getFramebuffer writes the image from
        // imgStart and putInt fills the gap. flip then leaves position 0 and a limit of imgStart +
        // imgLength, e.g. 20 + 1000 = 1020 with the old header.
        int imgStart = data.position() + 4;
        int imgLength = encoder.getFramebuffer(data, imgStart, w, h, quality);
        data.putInt(imgLength);
        ((Buffer) data).position(imgStart + imgLength);
        ((Buffer) data).flip();
        return mb;
    }

}
