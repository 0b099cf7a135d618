/*
 * Turns the frames that a FrameProcessor draws into an ImageReader surface into natively
 * compressed MediaBuffers for a BufferProvider, at a fixed size. start makes a reader the size of
 * the mirror bounds, allocates the native encoder at the largest source resolution and starts the
 * sink on the reader's surface. The VideoRequestHandler thread calls onFrame, and updateFrame
 * takes the latest image when updateRequested is set, packs VideoMeta, compresses the pixels with
 * UVSNatives.jcompress and submits the buffer. setMirrorInfo accepts new bounds only while
 * stopped; while running, it takes only info with the same bounds.
 */
package com.dornero.uvs.core.mediashare.videoencoder;

import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.util.Log;

import com.dornero.uvs.core.SourceScreenManager;
import com.dornero.uvs.core.UVSNatives;
import com.dornero.uvs.core.mediashare.BufferProvider;
import com.dornero.uvs.core.mediashare.CaptureParams;
import com.dornero.uvs.core.mediashare.MirroringInfo;
import com.dornero.uvs.core.mediashare.VideoInfo;
import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;
import com.dornero.uvs.core.utils.Dimension;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImageReaderEncoder implements MediaEvent, VideoRequestHandler.Callback {
    ImageReader imageReader;
    FrameProcessor sink;
    VideoRequestHandler mRequestHandler;
    MirroringInfo mMirrorInfo = null;
    /**
     * Chooses the image format code sent in CaptureParams; see getImageFormat.
     */
    boolean mEncoderMode = true;
    EncoderListener listener;
    BufferProvider bufferPool;
    /**
     * Cleared only after an image has been acquired, so a request made before any frame arrives is
     * met by the next one.
     */
    AtomicBoolean updateRequested = new AtomicBoolean(false);
    private boolean running = false;

    @Override
    public void setListener(EncoderListener listener) {
        this.listener = listener;
    }

    private void releaseImageReader() {
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    private void createImageReader(int width, int height) {
        // The reader is always replaced, even when the size has not changed.
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        // Holds at most two RGBA_8888 images; updateFrame closes every image it acquires.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
    }

    private int getImageFormat() {
        return mEncoderMode ? 16 : 3;
    }

    @Override
    public synchronized void start(FrameProcessor vs, VideoInfo vi, MirroringInfo msi, BufferProvider pool) {
        // A missing or empty rectangle makes start return without any change of state.
        if (msi == null || msi.getBounds().width() <= 0 || msi.getBounds().height() <= 0) {
            Log.e("vejs", "***************************************************");
            Log.e("vejs", " start - invalid mirroring shot rect!!");
            Log.e("vejs", "***************************************************");
            return;
        }

        mMirrorInfo = msi;
        if (mMirrorInfo == null) {
            throw new IllegalStateException("msi is not setted!!!!!!!!!!!!!");
        }
        if (vs == null) {
            throw new IllegalStateException("vs is not setted!!!!!!!!!!!!!");
        }

        // The reader is sized from getBounds, and the same size goes to the sink, with the remote
        // mirror value as its rotation.
        createImageReader(mMirrorInfo.getBounds().width(), mMirrorInfo.getBounds().height());

        sink = vs;
        bufferPool = pool;
        final Dimension max = SourceScreenManager.getInstance().getMaxResolution();
        // The native encoder is allocated once per start at the maximum source resolution; nothing
        // else here reallocates it.
        UVSNatives.jcreate(max.getWidth(), max.getHeight(), 1);

        sink.start(new CaptureParams(
                mMirrorInfo.getBounds().width(),
                mMirrorInfo.getBounds().height(),
                mMirrorInfo.getRemoteMirrorValue(),
                80,
                getImageFormat(),
                imageReader.getSurface()));

        // The handler thread is created only once and survives repeated starts until stop.
        if (mRequestHandler == null) {
            mRequestHandler = new VideoRequestHandler("test", this);
            mRequestHandler.startHandler();
            mRequestHandler.startFrames();
        }
        // Set last, after the sink has been started.
        running = true;
    }

    @Override
    public synchronized void stop() {
        // The handler is stopped first, then the sink, then the reader whose surface the sink drew
        // into.
        if (mRequestHandler != null) {
            mRequestHandler.stopHandler();
            mRequestHandler = null;
        }
        if (sink != null) {
            sink.stop();
        }
        releaseImageReader();
        running = false;
    }

    @Override
    public synchronized void pause() {
        if (mRequestHandler != null) {
            mRequestHandler.pauseFrames();
        }
        if (sink != null) {
            sink.pause();
        }
    }

    @Override
    public synchronized void resume() {
        if (mRequestHandler != null) {
            mRequestHandler.resumeFrames();
        }
        if (sink != null) {
            sink.resume();
        }
        notifyFrame(false);
    }

    @Override
    public synchronized void forceUpdate() {
        notifyFrame(false);
    }

    @Override
    public synchronized void requestUpdate(boolean mayCaptureNow) {
        notifyFrame(mayCaptureNow);
    }

    @Override
    public synchronized void setMirrorInfo(MirroringInfo msi) {

        if (!running) {
            Log.e("vejs", "***************************************************");
            Log.e("vejs", "setMirroringShotInfo - video encoder is not running!!");
            Log.e("vejs", "***************************************************");
        }

        // With the same bounds only the stored info changes, so a new id or new mirror bounds show
        // up in the next frame's metadata.
        if (mMirrorInfo != null && mMirrorInfo.sameBounds(msi)) {
            // Doesn't have to reconfigure an encoder.
            mMirrorInfo = msi;
        } else {
            // New bounds are refused while running, and the early return also skips the
            // notifyFrame below.
            if (running) {
                Log.e("vejs", "this encoder cannot be reconfigured in running");
                return;
            }

            mMirrorInfo = msi;
            // While stopped, the reader is rebuilt at the new size, and a sink kept from an
            // earlier start receives the new surface.
            createImageReader(mMirrorInfo.getBounds().width(), mMirrorInfo.getBounds().height());
            if (sink != null) {
                sink.update(new CaptureParams(
                        mMirrorInfo.getBounds().width(),
                        mMirrorInfo.getBounds().height(),
                        mMirrorInfo.getRemoteMirrorValue(),
                        80,
                        getImageFormat(),
                        imageReader.getSurface()));
            }
        }

        // Update image once.
        notifyFrame(false);
    }

    //--------------------------------------------------------------------------------
    // VideoRequestHandler.Callback
    //--------------------------------------------------------------------------------

    @Override
    public synchronized void onFrame() {
        // Between stop and the next start the frame callback does nothing.
        if (!running) {
            Log.e("vejs", "***************************************************");
            Log.e("vejs", " onUpdateRequested - video encoder is not running!!");
            Log.e("vejs", "***************************************************");
            return;
        }

        updateFrame();
    }


    /**
     * The pending flag is set before the frame request, so updateFrame does not skip the frame
     * that answers it. With now set, the listener is not notified.
     */
    private void notifyFrame(boolean now) {
        // Specify pending update.
        updateRequested.set(true);

        // Let target know about the availability of pending update.
        if (!now && listener != null) {
            listener.onMediaEvent(this);
        }

        // Request a new frame from the capture source.
        if (sink != null) {
            sink.isRunning();
        }
    }

    private void updateFrame() {
        // Every return before an image is acquired leaves updateRequested set for the next
        // callback.
        if (imageReader == null) {
            Log.e("vejs", "image reader is null!!");
            return;
        }

        // Screen should be updated.
        if (!updateRequested.get()) {
            Log.i("vejs", "ignored updateFrame by mUpdateRequest FALSE");
            return;
        }

        // Null means no new frame has arrived yet.
        Image image = imageReader.acquireLatestImage();
        if (image == null)
            return;

        updateRequested.set(false);
        int width = image.getWidth();
        int height = image.getHeight();

        Image.Plane[] planes = image.getPlanes();
        if (planes[0].getBuffer() == null) {
            Log.e("vejs", "getBuffer() returns null.");
            image.close();
            return;
        }

        // When the provider has no free buffer the image is dropped, and the request is not kept
        // because the flag was already cleared.
        MediaBuffer mb = bufferPool.acquire(0, true);
        if (mb == null) {
            image.close();
            Log.e("vejs", " no free MB");
            return;
        }

        ByteBuffer buffer = planes[0].getBuffer();
        int rowPadding = planes[0].getRowStride();

        ByteBuffer buffer_encoder = mb.getBuffer();
        ((Buffer) buffer_encoder).clear();

        // metadata
        mb.getVideoMeta().setId(mMirrorInfo.getId());
        mb.getVideoMeta().setSize(width, height);
        mb.getVideoMeta().setBounds(mMirrorInfo.getMirrorBounds());
        mb.getVideoMeta().setRotation(0);
        mb.getVideoMeta().setMode((byte) 0);
        // pack leaves the buffer position at the end of the header, and headerSize builds on it.
        mb.pack();

        // Four bytes after the header hold the length: putInt fills them after compression, and
        // flip sets the limit to headerSize + length, e.g. a header ending at 24 puts the image at
        // 28, and 500 bytes give a limit of 528.
        int headerSize = buffer_encoder.position() + 4;
        int length = UVSNatives.jcompress(buffer,
                width, height,
                rowPadding / 4 /* each pixel consumes 4 bytes */,
                80,
                buffer_encoder,
                headerSize);

        // A negative return is a failure; the buffer is recycled instead of submitted.
        if (length < 0) {
            Log.e("vejs", "UVSNatives.getFramebuffer fails : return " + length);
            image.close();
            mb.recycle();
            return;
        }

        buffer_encoder.putInt(length);
        ((Buffer) buffer_encoder).position(headerSize + length);
        ((Buffer) buffer_encoder).flip();

        bufferPool.submit(mb);
        image.close();
    }
}
