/*
 * Captures the screen by pointing an ImageCapture encoder at an ImageReader surface, then
 * compresses the latest RGBA image to a buffer with UVSNatives.jcompress and hands it to the
 * FrameDataPool. The public synchronized methods only post messages to a FrameRequestHandler, and
 * its thread calls back onBegin, onPause, onResume, changeCaptureInfo, onStop and onUpdateFrame,
 * which create, reconfigure or tear down the encoder and reader. A frame is encoded only after
 * notifyUpdate has set frameRequested, and that flag is cleared once an image is taken, so each
 * request yields at most one buffer. start records the pool and size and starts the thread;
 * restart then posts the begin that actually starts capture.
 */
package com.dornero.uvs.core.framebuffer;

import android.annotation.TargetApi;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.dornero.uvs.core.SystemFactory;
import com.dornero.uvs.core.UVSNatives;
import com.dornero.uvs.core.frame.FrameData;
import com.dornero.uvs.core.frame.FrameDataPool;
import com.dornero.uvs.core.mediashare.CaptureConfig;
import com.dornero.uvs.core.mediashare.codec.EncoderCallback;
import com.dornero.uvs.core.mediashare.codec.ImageCapture;
import com.dornero.uvs.core.mediashare.codec.VideoSink;
import com.dornero.uvs.core.utils.ImageUtil;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaProjectionFramebuffer implements Framebuffer, FrameRequestHandler.FrameRequestListener, VideoSink.SinkCallback {

    FrameRequestHandler             requestHandler;
    ImageReader                     imageReader;

    FrameDataPool                   bufferPool                      = null;
    int                             frameCount                      = 0;
    /**
     * Copied into the handler only by setFastUpdate; a handler made in start or restart keeps its
     * own 62 ms default until setFastUpdate is called.
     */
    int                             frameIntervalMs                 = 60;
    public FramebufferState         state                           = FramebufferState.stop;
    ImageCapture                    encoder                         = null;
    int                             requestedWidth                  = 0;
    int                             requestedHeight                 = 0;
    int                             requestedRotation               = 0;
    int                             encoderWidth                    = 0;
    int                             encoderHeight                   = 0;
    int                             outputWidth                     = 0;
    int                             outputHeight                    = 0;
    int                             outputRotation                  = 0;
    /**
     * Largest output size passed so far to UVSNatives.jcreate; it only grows, so a smaller later
     * size reuses the existing native buffers.
     */
    int                             allocWidth                      = 0;
    int                             allocHeight                     = 0;
    int                             mode                            = 1;
    int                             quality                         = 80;
    boolean                         portrait                        = false;
    boolean                         encoding                        = false;
    /**
     * Set by notifyUpdate on whichever thread calls it and cleared on the handler thread after an
     * image is taken, hence atomic.
     */
    AtomicBoolean                   frameRequested                  = new AtomicBoolean(false);
    EncoderCallback                 frameCallback                   = null;
    boolean                         debugCapture                    = false;

    @Override
    public String getName() {
        return "MediaProjectionFramebuffer";
    }

    @Override
    public synchronized boolean start(int width, int height, int quality, FrameDataPool pool) {
        bufferPool = pool;
        frameCount = 0;

        requestedWidth = width;
        requestedHeight = height;
        if (quality > 0) {
            this.quality = quality;
        }
        requestedRotation = 0;

        // The thread is reused across start and restart. Only release() clears it.
        if (requestHandler == null) {
            requestHandler = new FrameRequestHandler("MediaProjectionFB", this);
            requestHandler.startHandler();
        }

        return false;
    }

    @Override
    public boolean stop() {
        if (requestHandler != null) {
            requestHandler.stopHandler();
        }

        return true;
    }

    @Override
    public FrameData getFreeBuffer() {
        return bufferPool.takeFilled();
    }

    @Override
    public boolean addListener(FramebufferListener listener) {
        return bufferPool.requestNotify(listener);
    }

    /**
     * start must have set bufferPool first. Buffers are reclaimed on the caller's thread before
     * begin is posted.
     */
    @Override
    public synchronized void restart() {
        resetPool();
        if (requestHandler == null) {
            requestHandler = new FrameRequestHandler("MediaProjectionFB", this);
            requestHandler.startHandler();
        }

        requestHandler.postBegin();
    }

    @Override
    public synchronized void release() {
        if (requestHandler != null) {
            requestHandler.stopHandler();
            requestHandler = null;
        }
    }

    @Override
    public synchronized void pause() {
        if (requestHandler != null) {
            requestHandler.postPause();
        }
    }

    @Override
    public synchronized void resume() {
        if (requestHandler != null) {
            requestHandler.postResume();
        }
    }

    @Override
    public synchronized void requestUpdate(boolean force) {
        notifyUpdate(force);
    }

    class CaptureInfo {
        public int width;
        public int height;
        public int quality;
        public int rotation;

        public CaptureInfo(int width, int height, int quality, int rotation) {
            this.width = width;
            this.height = height;
            this.quality = quality;
            this.rotation = rotation;
        }
    }

    @Override
    public synchronized void setCaptureInfo(int width, int height, int quality, int rotation) {
        if (requestHandler != null) {
            CaptureInfo info = new CaptureInfo(width, height, quality, rotation);
            requestHandler.postChangeCaptureInfo(info);
        }
    }

    private void startEncoder() {
        // The reader is rebuilt only when its size no longer matches encoderWidth and
        // encoderHeight, which updateCaptureSize must have set first; it holds at most 2 images.
        if (imageReader != null && (imageReader.getWidth() != encoderWidth || imageReader.getHeight() != encoderHeight)) {
            imageReader.close();
            imageReader = null;
        }
        if (imageReader == null) {
            imageReader = ImageReader.newInstance(encoderWidth, encoderHeight, PixelFormat.RGBA_8888, 2);
        }

        if (encoder == null) {
            encoder = new ImageCapture();
        }

        encoder.setSinkCallback(this);

        encoder.setConfig(new CaptureConfig(
                outputWidth,
                outputHeight,
                outputRotation,
                quality,
                16,
                imageReader.getSurface()));

        encoder.setActive(true);

        // portrait comes from updateCaptureSize, so when it is true the encoder starts out paused.
        encoder.setPaused(portrait);

        encoding = true;
    }

    private void stopEncoder() {
        if (encoder != null) {
            encoder.stop();
            encoder = null;
        }

        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }

        // Zeroing the sizes and output means onBegin must call updateCaptureSize again before
        // startEncoder.
        encoderWidth = 0;
        encoderHeight = 0;

        outputWidth = 0;
        outputHeight = 0;
        outputRotation = 0;

        encoding = false;
    }

    private void reconfigureEncoder() {
        // Without an encoder nothing is rebuilt here; the new sizes take effect at the next
        // onBegin.
        if (encoder == null) {
            return;
        }

        ImageReader oldImageReader = null;
        if (imageReader != null && (imageReader.getWidth() != encoderWidth || imageReader.getHeight() != encoderHeight)) {
            oldImageReader = imageReader;
            imageReader = null;
        }
        if (imageReader == null) {
            imageReader = ImageReader.newInstance(encoderWidth, encoderHeight, PixelFormat.RGBA_8888, 2);
        }

        if (encoder != null) {
            encoder.pause();

            encoder.updateConfig(new CaptureConfig(
                    outputWidth,
                    outputHeight,
                    outputRotation,
                    quality,
                    16,
                    imageReader.getSurface()));

            encoder.setPaused(portrait);

            encoder.resume();
        }

        // The old reader is closed only after the encoder has been paused, given the new surface
        // and resumed.
        if (oldImageReader != null) {
            oldImageReader.close();
        }
    }

    private boolean isEncoding() {
        return encoding;
    }

    /**
     * Example with SystemFactory not reporting portrait: 1280x720 at rotation 90 sets portrait
     * false, swaps the encoder and output to 720x1280 and uses rotation 0; at rotation 0 it keeps
     * 1280x720, sets portrait true and uses output rotation 270. When SystemFactory reports
     * portrait, output copies the request as is, encoder size equals the request, and portrait
     * keeps its previous value.
     */
    private synchronized void updateCaptureSize(int width, int height, int rotation) {
        requestedWidth = width;
        requestedHeight = height;
        requestedRotation = rotation;

        encoderWidth = width;
        encoderHeight = height;

        if (!SystemFactory.getInstance().isPortrait()) {
            if (rotation == 0 || rotation == 180) {
                portrait = true;
            } else {
                portrait = false;
            }
            if (portrait) {
                encoderWidth = width;
                encoderHeight = height;

                outputWidth = width;
                outputHeight = height;
                outputRotation = 270;
            } else {
                encoderWidth = height;
                encoderHeight = width;

                outputWidth = height;
                outputHeight = width;
                outputRotation = 0;
            }
        }
        else {
            outputWidth = width;
            outputHeight = height;
            outputRotation = rotation;
        }

        // grow the native compressor buffers when the output gets larger
        if (allocWidth < outputWidth || allocHeight < outputHeight) {
            allocWidth = allocWidth < outputWidth ? outputWidth : allocWidth;
            allocHeight = allocHeight < outputHeight ? outputHeight : allocHeight;

            UVSNatives.jcreate(allocWidth, allocHeight, mode);
        }
    }

    private boolean isSameCaptureInfo(int width, int height, int rotation) {
        // Is false while the encoder or reader is missing, so changeCaptureInfo always rebuilds in
        // that case.
        return imageReader != null && encoder != null && requestedWidth == width && requestedHeight == height && requestedRotation == rotation;
    }

    private boolean resetPool() {
        bufferPool.reclaimAll();

        return true;
    }

    private void notifyUpdate(boolean newConnection) {
        // newConnection is true from onBegin, onResume and a forced requestUpdate, and false from
        // changeCaptureInfo.
        if (newConnection && frameCallback != null) {
            frameCallback.onMediaShareNewConnection(null);
        }

        frameRequested.set(true);

        if (encoder != null) {
            encoder.isRunning();
        }
    }

    private void encodeLatestImage() {
        if (!isEncoding()) {
            Log.e("MediaProjectionFB", "Encoder is not ready!!");
            return;
        }

        if (imageReader == null) {
            Log.e("MediaProjectionFB", "image reader is null!!");
            return;
        }

        if (!frameRequested.get()) {
            return;
        }

        // acquireLatestImage skips older queued images, so a slow frame interval still encodes the
        // newest screen.
        Image srcImage = imageReader.acquireLatestImage();
        if (srcImage == null) {
            return;
        }

        // Cleared only after an image has arrived, so a request made while no image was ready
        // stays set for the next update tick.
        frameRequested.set(false);

        int imageWidth = srcImage.getWidth();
        final int imageHeight = srcImage.getHeight();
        final Image.Plane[] planes = srcImage.getPlanes();
        if (planes[0].getBuffer() == null) {
            Log.e("MediaProjectionFB", "getBuffer() returns null.");
            srcImage.close();
            return;
        }
        ByteBuffer srcBuffer = planes[0].getBuffer();

        FrameData fb = bufferPool.obtain();
        if (fb == null) {
            Log.e("MediaProjectionFB", "buffer is full!!");
            srcImage.close();
            return;
        }
        fb.getBuffer().clear();

        final int pixelStride = planes[0].getPixelStride();
        // The row length passed is in pixels: a row stride of 2944 bytes with a pixel stride of 4
        // gives 736 pixels for a 720-wide image, which covers the padding at the end of each row.
        final int compSize = UVSNatives.jcompress(srcBuffer, imageWidth, imageHeight, planes[0].getRowStride() / pixelStride, quality, fb.getBuffer(), 0);

        // Setting position to the compressed size and then flipping leaves the buffer reading from
        // 0 up to compSize.
        fb.getBuffer().position(compSize);
        fb.getBuffer().flip();

        fb.setSize(imageWidth, imageHeight, requestedRotation);

        if (debugCapture) {
            // frameCounter is a long; should it ever go negative it starts again at 1, so file
            // names stay positive.
            frameCounter++;
            if (frameCounter < 0) {
                frameCounter = 1;
            }

            ImageUtil.saveImageAsPng(Environment.getExternalStorageDirectory().getAbsolutePath() + "/capture/encoding_" + frameCounter + ".png", srcImage);

            ImageUtil.saveJpegBuffer(Environment.getExternalStorageDirectory().getAbsolutePath() + "/capture/encoding_" + frameCounter + ".jpg",fb.getBuffer(), 0, fb.getBuffer().limit());
        }

        // Every path that returns after acquireLatestImage closes srcImage, so the reader, which
        // holds 2 images, is never left without space.
        bufferPool.submitFilled(fb);
        srcImage.close();
    }

    long frameCounter = 0;

    @Override
    public synchronized void setFastUpdate(boolean bFast) {
        if (bFast) {
            // 60 ms between frames when fast, 300 ms otherwise.
            frameIntervalMs = 60;
        } else {
            frameIntervalMs = 300;
        }

        if (requestHandler != null) {
            requestHandler.setFrameInterval(frameIntervalMs);
        }
    }

    @Override
    public void setEnabled(boolean enable) {
        if (requestHandler != null) {
            if (enable) {
                requestHandler.postResume();
            } else {
                requestHandler.postPause();
            }
        }
    }

    @Override
    public boolean isPushBased() {
        return true;
    }

    @Override
    public void setFrameCallback(EncoderCallback frameCallback) {
        this.frameCallback = frameCallback;
    }

    @Override
    public void onSinkChanged(VideoSink sink) {
        sink.restart();
    }

    @Override
    public void onBegin() {
        // Stopping first means startEncoder always builds a new encoder from the sizes computed
        // just below.
        if (isEncoding()) {
            // already encoding
            stopEncoder();
        }

        updateCaptureSize(requestedWidth, requestedHeight, requestedRotation);

        startEncoder();

        notifyUpdate(true);
        state = FramebufferState.pause;
    }

    @Override
    public void onStop() {
        stopEncoder();
        resetPool();
        state = FramebufferState.stop;
    }

    @Override
    public void onPause() {
        if (encoder != null) {
            encoder.pause();
        }

        state = FramebufferState.pause;
    }

    @Override
    public void onResume() {
        if (encoder != null) {
            encoder.resume();
        }

        // Resume counts as a new connection, so frameCallback is told and the next update encodes
        // a frame.
        notifyUpdate(true);
        state = FramebufferState.running;
    }

    @Override
    public void changeCaptureInfo(Object config) {
        if (!encoding) {
            Log.e("MediaProjectionFB", "***************************************************");
            Log.e("MediaProjectionFB", "changeCaptureInfo - video encoder is not running!!");
            Log.e("MediaProjectionFB", "***************************************************");
        }

        CaptureInfo captureInfo = (CaptureInfo) config;
        if (captureInfo == null) {
            Log.e("MediaProjectionFB", "changeCaptureInfo - config is null!!");
            return;
        }

        // The quality in captureInfo does not reach this check or updateCaptureSize, so only
        // width, height and rotation decide whether the encoder is rebuilt.
        if (!isSameCaptureInfo(captureInfo.width, captureInfo.height, captureInfo.rotation)) {
            updateCaptureSize(captureInfo.width, captureInfo.height, captureInfo.rotation);

            reconfigureEncoder();
        }

        // Asks for a fresh frame without the new-connection callback.
        notifyUpdate(false);
    }

    @Override
    public void onUpdateFrame() {
        if (!encoding) {
            Log.e("MediaProjectionFB", "***************************************************");
            Log.e("MediaProjectionFB", " onHandlerUpdateFrame - video encoder is not running!!");
            Log.e("MediaProjectionFB", "***************************************************");
        }

        // When encoding is false, encodeLatestImage logs again and returns without a frame.
        encodeLatestImage();
    }
}
