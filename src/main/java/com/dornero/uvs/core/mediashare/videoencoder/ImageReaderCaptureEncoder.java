/*
 * Turns the frames that a FrameProcessor draws into an ImageReader surface into natively
 * compressed MediaBuffers for a BufferProvider. start and setMirrorInfo work out the reader and
 * encoded sizes in updateDimensions, which also grows the native encoder allocation through
 * UVSNatives.jcreate. configureImageReader or recreateImageReader then point the sink at the
 * reader's surface. Update requests set updateRequested, tell the listener and poke the sink, and
 * the VideoRequestHandler thread calls onFrame, whose updateFrame takes the latest image, writes a
 * header, compresses the pixels and submits the buffer. Every public method except setListener is
 * synchronized on the instance, so frame handling never overlaps a reconfiguration.
 */
package com.dornero.uvs.core.mediashare.videoencoder;

import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Environment;
import android.util.Log;

import com.dornero.uvs.core.SystemFactory;
import com.dornero.uvs.core.UVSNatives;
import com.dornero.uvs.core.mediashare.BufferProvider;
import com.dornero.uvs.core.mediashare.CaptureParams;
import com.dornero.uvs.core.mediashare.MirroringInfo;
import com.dornero.uvs.core.mediashare.VideoInfo;
import com.dornero.uvs.core.mediashare.buffer.MediaBuffer;
import com.dornero.uvs.core.utils.ImageUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImageReaderCaptureEncoder implements MediaEvent, VideoRequestHandler.Callback {
    ImageReader imageReader;
    FrameProcessor sink;
    VideoRequestHandler encoderThread;
    MirroringInfo mirrorInfo = null;
    /**
     * Chooses the image format code sent to the sink in CaptureParams; see getImageFormat.
     */
    boolean highQuality = true;
    /**
     * Used both in the CaptureParams sent to the sink and as the quality given to
     * UVSNatives.jcompress.
     */
    int jpegQuality = 80;
    EncoderListener listener;

    //-------------------------
    // Encoding parameters
    //-------------------------
    BufferProvider bufferPool;
    /**
     * Set by notifyFrame and cleared by updateFrame only after an image was acquired, so a request
     * made with no image ready stays pending.
     */
    AtomicBoolean updateRequested = new AtomicBoolean(false);
    int width = 0, height = 0;            // ImageReader capture size
    int rotatedWidth = 0, rotatedHeight = 0;     // Encoded frame size
    int rotation = 0;
    // w,h max dimensions allocated for encoder
    // memory cache. we don't reallocate encoder if only good enough.
    int allocWidth = 0, allocHeight = 0;
    /**
     * Passed to UVSNatives.jcreate each time the allocation grows.
     */
    int encoderMode = 1;
    /**
     * Sent to the sink as its mirrored flag; updateDimensions changes it only when the system is
     * not in portrait.
     */
    boolean portrait = true;            // Portrait mode
    //-------------------------
    boolean running = false;
    boolean dumpFrames = false;
    /**
     * Numbers the dumped frames; it restarts at 1 if the long overflows.
     */
    long frameCount;

    @Override
    public void setListener(EncoderListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void start(final FrameProcessor vs, VideoInfo vi, MirroringInfo msi, BufferProvider pool) {
        // An invalid or empty rectangle makes start return quietly, leaving sink, bufferPool and
        // the handler untouched.
        if (msi == null || msi.getBounds().width() <= 0 || msi.getBounds().height() <= 0) {
            Log.e("vejss", "***************************************************");
            Log.e("vejss", " start - invalid mirroring shot rect!!");
            Log.e("vejss", "***************************************************");
            return;
        }

        if (msi == null) {
            throw new IllegalStateException("msi is not setted!!!!!!!!!!!!!");
        }
        if (vs == null) {
            throw new IllegalStateException("vs is not setted!!!!!!!!!!!!!");
        }

        // Stored before the reconfiguration below, because configureImageReader calls start on
        // sink.
        sink = vs;
        bufferPool = pool;

        // The reader is rebuilt and the sink restarted only when the bounds or the remote mirror
        // value differ from the stored info, or the encoder is not running. running becomes true
        // only inside configureImageReader.
        if (!isSameMirrorInfo(msi) || !running) {
            mirrorInfo = msi;

            // We have to recreate imageReader
            // 1. when mirrored source size has changed.
            // 2. remoteMirrorValue has changed.
            updateDimensions(mirrorInfo.getBounds().width(),
                    mirrorInfo.getBounds().height(),
                    mirrorInfo.getRemoteMirrorValue());
            configureImageReader();
        }

        // The handler thread survives reconfigurations; only stop drops it.
        if (encoderThread == null) {
            encoderThread = new VideoRequestHandler("test", this);
            encoderThread.startHandler();
            encoderThread.startFrames();
        }

    }

    @Override
    public synchronized void stop() {
        if (encoderThread != null) {
            encoderThread.stopHandler();
            encoderThread = null;
        }
        releaseResources();
        // With no stored info, the next start or setMirrorInfo treats any info as new and
        // reconfigures.
        mirrorInfo = null;
    }

    @Override
    public synchronized void pause() {
        if (encoderThread != null) {
            encoderThread.pauseFrames();
        }
        if (sink != null) {
            sink.pause();
        }
    }

    @Override
    public synchronized void resume() {
        if (encoderThread != null) {
            encoderThread.resumeFrames();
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

        // Only logged; the update below still goes ahead while the encoder is stopped.
        if (!running) {
            Log.e("vejss", "***************************************************");
            Log.e("vejss", "setMirroringShotInfo - video encoder is not running!!");
            Log.e("vejss", "***************************************************");
        }

        // Reconfiguration needs this test, based on sameBounds, and isSameMirrorInfo, based on
        // equals of the bounds, both to report a change; if only this one does, the stored info is
        // left as it was.
        if (mirrorInfo == null ||
                !mirrorInfo.sameBounds(msi) ||
                mirrorInfo.getRemoteMirrorValue() != msi.getRemoteMirrorValue()) {
            if (!isSameMirrorInfo(msi)) {
                mirrorInfo = msi;

                // now we can reconfigure the encoder!
                updateDimensions(mirrorInfo.getBounds().width(),
                        mirrorInfo.getBounds().height(),
                        mirrorInfo.getRemoteMirrorValue());

                // Called after updateDimensions so the reader and the CaptureParams use the new
                // sizes.
                recreateImageReader();
            }
        } else {
            // Doesn't have to reconfigure an image encoder.
            mirrorInfo = msi;
        }

        // Update image once.
        notifyFrame(false);
    }

    //--------------------------------------------------------------------------------
    // VideoRequestHandler.Callback
    //--------------------------------------------------------------------------------

    @Override
    public synchronized void onFrame() {
        // Frames are skipped between stop and the next start, and also when start returned early
        // on a bad rectangle.
        if (!isRunning()) {
            Log.e("vejss", "***************************************************");
            Log.e("vejss", " onUpdateRequested - video encoder is not running!!");
            Log.e("vejss", "***************************************************");
            return;
        }
        updateFrame();
    }

    private void configureImageReader() {

        // A reader whose size still matches is reused; a mismatched one is closed before the new
        // one is made.
        if (imageReader != null &&
                (imageReader.getWidth() != width || imageReader.getHeight() != height)) {
            imageReader.close();
            imageReader = null;
        }

        if (imageReader == null) {
            // The reader holds at most two RGBA_8888 images; updateFrame closes every image it
            // acquires, on each exit path, which keeps these slots free.
            imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        }

        // The sink renders into the reader's surface at the rotated size and rotation computed by
        // updateDimensions.
        sink.start(new CaptureParams(
                        rotatedWidth,
                        rotatedHeight,
                        rotation,
                        jpegQuality,
                        getImageFormat(),
                        imageReader.getSurface())
        );
        sink.setCenteredCrop(true);
        sink.setMirrored(portrait);

        running = true;
    }

    /**
     * allocWidth and allocHeight are kept, so the native encoder allocation survives stop and
     * start.
     */
    private void releaseResources() {
        if (sink != null) {
            sink.stop();
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }

        width = 0;
        height = 0;
        rotatedWidth = 0;
        rotatedHeight = 0;
        rotation = 0;
        running = false;
    }

    private void recreateImageReader() {
        if (sink == null) {
            return;
        }

        // The old reader stays open until the sink has been switched to the new surface, and is
        // closed only afterwards.
        ImageReader oldReader = null;
        if (imageReader != null &&
                (imageReader.getWidth() != width || imageReader.getHeight() != height)) {
            oldReader = imageReader;
            imageReader = null;
        }

        if (imageReader == null) {
            imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        }

        if (sink != null) {
            // The sink is paused while its capture parameters and mirrored flag change, then
            // resumed.
            sink.pause();
            sink.update(new CaptureParams(
                            rotatedWidth,
                            rotatedHeight,
                            rotation,
                            jpegQuality,
                            getImageFormat(),
                            imageReader.getSurface())
            );
            sink.setMirrored(portrait);
            sink.resume();
        }

        if (oldReader != null) {
            oldReader.close();
        }
    }

    private boolean isRunning() {
        return running;
    }

    //----------------------------------------------------------------------------------------------
    //                                        Private methods
    //----------------------------------------------------------------------------------------------
    private void updateDimensions(int w, int h, int r) {
        // Support only for portrait or landscape.
        width = w;
        height = h;

        // In system portrait the sizes and the rotation pass through unchanged, and portrait keeps
        // its previous value.
        if (SystemFactory.getInstance().isPortrait()) {
            rotatedWidth = w;
            rotatedHeight = h;
            rotation = r;
        } else {
            // Otherwise a rotation of 0 or 180 keeps the size with rotation 270, and any other
            // value swaps it with rotation 0; e.g. 1920x1080 at 90 gives a 1080x1920 reader and
            // encoded frame.
            switch (r) {
                case 0:
                case 180:
                    portrait = true;
                    break;

                case 90:
                case 270:
                default:
                    portrait = false;
                    break;
            }

            if (portrait) {
                width = w;
                height = h;

                rotatedWidth = w;
                rotatedHeight = h;
                rotation = 270;
            } else {
                width = h;
                height = w;

                rotatedWidth = h;
                rotatedHeight = w;
                rotation = 0;
            }
        }

        // Reallocation is required.
        if (allocWidth < rotatedWidth || allocHeight < rotatedHeight) {
            // Each dimension only grows, so the native encoder is recreated only when a frame
            // outgrows it; 1080x1920 followed by 1920x1080 leaves an allocation of 1920x1920.
            allocWidth = (allocWidth < rotatedWidth) ? rotatedWidth : allocWidth;
            allocHeight = (allocHeight < rotatedHeight) ? rotatedHeight : allocHeight;

            UVSNatives.jcreate(allocWidth, allocHeight, encoderMode);
        }
    }


    private boolean isSameMirrorInfo(MirroringInfo msi) {
        if (mirrorInfo == null) return false;
        // Compares the bounds with equals, plus the remote mirror value; stored info that is null
        // always counts as different.
        return (mirrorInfo.getBounds().equals(msi.getBounds()) &&
                mirrorInfo.getRemoteMirrorValue() == msi.getRemoteMirrorValue());
    }

    private int getImageFormat() {
        return highQuality ? 16 : 3;
    }

    /**
     * The flag is set before the listener and the sink are told, so an onFrame they trigger finds
     * the update pending; when now is true the listener is skipped.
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

    /**
     * Called from onFrame; each return before an image is acquired leaves updateRequested set.
     */
    private void updateFrame() {
        if (!isRunning()) {
            Log.e("vejss", "Encoder is not ready!!");
            return;
        }

        if (imageReader == null) {
            Log.e("vejss", "image reader is null!!");
            return;
        }

        // Screen should be updated.
        if (!updateRequested.get()) {
            return;
        }

        // Null only means no new frame has arrived yet, and the request stays pending.
        Image image = imageReader.acquireLatestImage();
        if (image == null)
            return;

        updateRequested.set(false);

        // The size comes from the image itself and shadows the width and height fields.
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();

        if (planes[0].getBuffer() == null) {
            Log.e("vejss", "getBuffer() returns null.");
            image.close();
            return;
        }

        ByteBuffer buffer = planes[0].getBuffer();
        int pixelStride = planes[0].getPixelStride();
        int rowPadding = planes[0].getRowStride();
        // jcompress takes the stride in pixels: with 4-byte RGBA pixels and a 4352-byte row stride
        // this gives 1088 pixels per row.
        int rowStride = rowPadding / pixelStride;

        MediaBuffer mb = bufferPool.acquire(0, true);
        if (mb == null) {
            Log.e("vejss", "buffer is full!!");
            image.close();
            return;
        }

        ByteBuffer outputBuffer = mb.getBuffer();
        ((Buffer) outputBuffer).clear();

        // Old-style frames get a hand-written 16-byte header with the image size as shorts; other
        // frames get packed VideoMeta with rotation 0.
        if (mirrorInfo.isOld()) {
            outputBuffer.put((byte) 0);
            outputBuffer.put((byte) 0);
            outputBuffer.putShort((short) 1);
            outputBuffer.putShort((short) 0);
            outputBuffer.putShort((short) 0);
            outputBuffer.putShort((short) width);    // width
            outputBuffer.putShort((short) height);   // height
            outputBuffer.putInt(9);
        } else {
            mb.getVideoMeta().setId(mirrorInfo.getId());
            mb.getVideoMeta().setSize(width, height);
            mb.getVideoMeta().setBounds(mirrorInfo.getMirrorBounds());
            mb.getVideoMeta().setRotation(0);
            mb.getVideoMeta().setMode((byte) 0);
            mb.pack();
        }

        // Four bytes after the header are reserved; putInt below writes the compressed length into
        // them, and position plus flip set the limit to headerSize + length.
        int headerSize = outputBuffer.position() + 4;
        int length = UVSNatives.jcompress(buffer,
                width, height,
                rowStride,
                jpegQuality,
                outputBuffer,
                headerSize);

        // A negative length is a failure, so the buffer is recycled instead of submitted.
        if (length < 0) {
            Log.e("vejss", "UVSNatives.getFramebuffer fails : return " + length);
            image.close();
            mb.recycle();
            return;
        }

        outputBuffer.putInt(length);
        ((Buffer) outputBuffer).position(headerSize + length);
        ((Buffer) outputBuffer).flip();

        // Debug dumps to external storage: the raw image as PNG and the compressed bytes from
        // headerSize up to the limit.
        if (dumpFrames) {
            frameCount++;
            if (frameCount < 0) {
                frameCount = 1;
            }

            // Save the finally captured image into PNG
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/capture/encoding_" + frameCount + ".png";
            ImageUtil.saveImageAsPng(path, image);

            // Save the final JPEG image into file.
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/capture/encoding_" + frameCount + ".jpg";
            ImageUtil.saveJpegBuffer(path, outputBuffer, headerSize, outputBuffer.limit());
        }

        // The image stays open until here because the dump above still uses it.
        bufferPool.submit(mb);
        image.close();
    }

}
