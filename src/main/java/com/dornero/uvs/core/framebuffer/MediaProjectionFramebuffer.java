package com.dornero.uvs.core.framebuffer;

import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Environment;
import android.util.Log;

import com.dornero.uvs.core.SystemFactory;
import com.dornero.uvs.core.UVSNatives;
import com.dornero.uvs.core.frame.FrameData;
import com.dornero.uvs.core.frame.FramePool;
import com.dornero.uvs.core.mediashare.CaptureParams;
import com.dornero.uvs.core.mediashare.videoencoder.EncoderListener;
import com.dornero.uvs.core.mediashare.videoencoder.FrameProcessor;
import com.dornero.uvs.core.mediashare.videoencoder.ProjectionCapture;
import com.dornero.uvs.core.utils.ImageUtil;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Screen-capture frame source: ProjectionCapture renders into an ImageReader surface, and each
 * RGBA image is compressed by UVSNatives.jcompress into a FramePool buffer. FrameRequestHandler
 * drives the lifecycle through the onRequest, onTick, onPause, onPayload and onResume callbacks.
 */
public class MediaProjectionFramebuffer implements FrameRequestHandler.FrameRequestCallback, FrameBuffer, FrameProcessor.FrameProcessorListener
{
    ImageReader imageReader;

    /**
     * Payload handed through encoder.submit to onPayload; only width, height and rotation are read
     * there.
     */
    class CaptureInfo
    {
        public int width;
        public int height;
        public int quality;
        public int rotation;

        public CaptureInfo(int width, int height, int quality, int rotation)
        {
            this.width = width;
            this.height = height;
            this.quality = quality;
            this.rotation = rotation;
        }
    }

    FrameRequestHandler encoder;
    FramePool frameConfig = null;
    long frameCount;
    int frameIndex = 0;
    int frameInterval = 60;
    public FrameBufferState state = FrameBufferState.stop;

    ProjectionCapture videoEncoder = null;

    int configWidth = 0;
    int configHeight = 0;
    int configRotation = 0;

    int surfaceWidth = 0;
    int surfaceHeight = 0;
    int outWidth = 0;
    int outHeight = 0;
    int outRotation = 0;

    int bufferWidth = 0;
    int bufferHeight = 0;

    int encodeMode = 1;
    int quality = 80;

    boolean rotated = false;
    boolean encoderRunning = false;

    AtomicBoolean frameReady = new AtomicBoolean(false);
    EncoderListener frameCallback = null;
    boolean debugSave = false;

    @Override
    public synchronized boolean start(int width, int height, int quality, FramePool config)
    {
        this.frameConfig = config;
        this.frameIndex = 0;
        this.configWidth = width;
        this.configHeight = height;
        if (quality > 0)
            this.quality = quality;

        this.configRotation = 0;

        if (encoder == null) {
            encoder = new FrameRequestHandler("MediaProjectionFB", this);
            encoder.startHandler();
        }

        return false;
    }

    @Override
    public boolean stop()
    {
        if (encoder != null) {
            encoder.stopHandler();
        }
        return true;
    }

    @Override
    public FrameData getCurrentFrame()
    {
        return frameConfig.acquireLatest();
    }

    @Override
    public boolean addListener(FrameSink listener)
    {
        return frameConfig.registerSink(listener);
    }

    @Override public String getName() { return "MediaProjectionFramebuffer"; }
    @Override public boolean isReady() { return true; }

    @Override
    public synchronized void restart()
    {
        // Dereferences frameConfig, so start must have supplied a pool before this is called.
        stopFrameSource();

        if (encoder == null) {
            encoder = new FrameRequestHandler("MediaProjectionFB", this);
            encoder.startHandler();
        }

        encoder.requestFrame();
    }

    @Override
    public synchronized void stopUpdates()
    {
        if (encoder != null) {
            // Unlike stop, this drops the handler, so the next restart builds a fresh one.
            encoder.stopHandler();
            encoder = null;
        }
    }

    @Override
    public synchronized void pauseUpdates()
    {
        if (encoder != null) {
            encoder.pauseRequests();
        }
    }

    @Override
    public synchronized void resumeUpdates()
    {
        if (encoder != null) {
            encoder.resumeRequests();
        }
    }

    @Override
    public synchronized void forceUpdate(boolean update)
    {
        requestFrame(update);
    }

    @Override
    public synchronized void reconfigure(int width, int height, int quality, int rotation)
    {
        // Dropped silently when no handler exists; otherwise the change is applied on the handler
        // thread in onPayload.
        if (encoder != null) {
            CaptureInfo info = new CaptureInfo(width, height, quality, rotation);
            encoder.submit(info);
        }
    }

    /**
     * Must run after applyConfig has set the surface and output sizes. The reader is reused when
     * its size still matches and holds at most 2 images.
     */
    private void createSurfaceReader()
    {
        if (imageReader != null) {
            if (imageReader.getWidth() != surfaceWidth || imageReader.getHeight() != surfaceHeight) {
                imageReader.close();
                imageReader = null;
            }
        }

        if (imageReader == null) {
            imageReader = ImageReader.newInstance(surfaceWidth, surfaceHeight, PixelFormat.RGBA_8888, 2);
        }

        if (videoEncoder == null) {
            videoEncoder = new ProjectionCapture();
        }

        videoEncoder.setListener(this);
        videoEncoder.start(new CaptureParams(outWidth, outHeight, outRotation, quality, 16, imageReader.getSurface()));
        videoEncoder.setCenteredCrop(true);
        videoEncoder.setMirrored(rotated);
        encoderRunning = true;
    }

    private void releaseSurfaceReader()
    {
        // The capture is stopped before the reader whose surface it renders into is closed.
        if (videoEncoder != null) {
            videoEncoder.stop();
            videoEncoder = null;
        }

        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }

        // Zeroed sizes mean the next createSurfaceReader always sees a size mismatch against a new
        // reader.
        surfaceWidth = 0;
        surfaceHeight = 0;
        outWidth = 0;
        outHeight = 0;
        outRotation = 0;

        encoderRunning = false;
    }

    private void reconfigureSurface()
    {
        if (videoEncoder == null)
            return;

        // the old reader is closed only after the encoder has switched to the new surface
        ImageReader oldReader = null;
        if (imageReader != null) {
            if (imageReader.getWidth() != surfaceWidth || imageReader.getHeight() != surfaceHeight) {
                oldReader = imageReader;
                imageReader = null;
            }
        }

        if (imageReader == null) {
            imageReader = ImageReader.newInstance(surfaceWidth, surfaceHeight, PixelFormat.RGBA_8888, 2);
        }

        if (videoEncoder != null) {
            // The capture is paused around the surface swap so it never renders into a reader that
            // is being replaced.
            videoEncoder.pause();
            videoEncoder.update(new CaptureParams(outWidth, outHeight, outRotation, quality, 16, imageReader.getSurface()));
            videoEncoder.setMirrored(rotated);
            videoEncoder.resume();
        }

        if (oldReader != null) {
            oldReader.close();
        }
    }

    private boolean isEncoderRunning()
    {
        return encoderRunning;
    }

    /**
     * In portrait the size is used as given. In landscape, rotation 0 or 180 keeps the size with
     * output rotation 270 and mirroring on; 90 or 270 swaps it, e.g. 1280x720 becomes 720x1280
     * with output rotation 0. In portrait the mirror flag keeps its last value.
     */
    private synchronized void applyConfig(int newWidth, int newHeight, int rotation)
    {
        configWidth = newWidth;
        configHeight = newHeight;
        configRotation = rotation;

        surfaceWidth = newWidth;
        surfaceHeight = newHeight;

        if (SystemFactory.getInstance().isPortrait()) {
            outWidth = newWidth;
            outHeight = newHeight;
            outRotation = rotation;
        }
        else {
            if (rotation == 0 || rotation == 180 )
                rotated = true;
            else
                rotated = false;
            if (rotated) {
                surfaceWidth = newWidth;
                surfaceHeight = newHeight;
                outWidth = newWidth;
                outHeight = newHeight;
                outRotation = 270;
            }
            else {
                surfaceWidth = newHeight;
                surfaceHeight = newWidth;
                outWidth = newHeight;
                outHeight = newWidth;
                outRotation = 0;
            }
        }

        // the native compressor is only recreated when the output grows
        if (bufferWidth < outWidth || bufferHeight < outHeight) {
            // Each side grows on its own: 1280x720 followed by 720x1280 leaves a 1280x1280 buffer.
            bufferWidth = bufferWidth < outWidth ? outWidth : bufferWidth;
            bufferHeight = bufferHeight < outHeight ? outHeight : bufferHeight;
            UVSNatives.jcreate(bufferWidth, bufferHeight, encodeMode);
        }
    }

    private boolean isSameConfig(int width, int height, int rotation)
    {
        // A missing reader or capture never counts as the same config, so a payload then always
        // reapplies it.
        if (imageReader == null || videoEncoder == null)
            return false;

        if (configWidth == width && configHeight == height && configRotation == rotation)
            return true;

        return false;
    }

    private boolean stopFrameSource()
    {
        frameConfig.recycleFilled();

        return true;
    }

    private void requestFrame(boolean update)
    {
        if (update) {
            if (this.frameCallback != null)
                this.frameCallback.onMediaEvent(null);
        }

        // captureFrame only consumes an image while this flag is set; update=true also fires
        // onMediaEvent first.
        frameReady.set(true);
        if (videoEncoder != null) {
            videoEncoder.isRunning();
        }
    }

    private void captureFrame()
    {
        if (!isEncoderRunning()) {
            Log.e("MediaProjectionFB", "Encoder is not ready!!");
            return;
        }

        if (imageReader == null) {
            Log.e("MediaProjectionFB", "image reader is null!!");
            return;
        }

        if (!frameReady.get())
            return;

        // Older queued images are dropped. The flag is cleared only once an image exists, so a
        // request made before the first image stays pending.
        Image image = imageReader.acquireLatestImage();
        if (image == null)
            return;
        frameReady.set(false);

        int width = image.getWidth();
        int height = image.getHeight();

        Image.Plane[] planes = image.getPlanes();
        if (planes[0].getBuffer() == null) {
            Log.e("MediaProjectionFB", "getBuffer() returns null.");
            image.close();
            return;
        }

        ByteBuffer buffer;    // 32bit RGBA8888
        buffer = planes[0].getBuffer();

        FrameData fb = frameConfig.dequeue();
        if (fb == null) {
            Log.e("MediaProjectionFB", "buffer is full!!");
            image.close();
            return;
        }

        fb.getBuffer().clear();
        int pixelStride = planes[0].getPixelStride();
        // Row length is passed in pixels, not bytes: a row stride of 2944 with pixel stride 4
        // gives 736, which covers row padding beyond the visible width.
        int byteCount = UVSNatives.jcompress(buffer, width, height, planes[0].getRowStride() / pixelStride, quality, fb.getBuffer(), 0);

        // jcompress reports the length rather than moving the position; setting the position and
        // flipping leaves bytes 0..byteCount readable.
        fb.getBuffer().position(byteCount);
        fb.getBuffer().flip();
        fb.setDimensions(width, height, configRotation);

        if (debugSave) {
            frameCount++;
            if (frameCount < 0)   // check integer overflow
                frameCount = 1;

            ImageUtil.saveImageAsPng(Environment.getExternalStorageDirectory().getAbsolutePath() + "/capture/encoding_" + frameCount + ".png", image);
            ImageUtil.saveJpegBuffer(Environment.getExternalStorageDirectory().getAbsolutePath() + "/capture/encoding_" + frameCount + ".jpg", fb.getBuffer(), 0, fb.getBuffer().limit());
        }

        frameConfig.submit(fb);

        image.close();
    }

    @Override
    public synchronized void setFastUpdate(boolean on)
    {
        if (on) {
            // Idle on uses a 60 ms interval and idle off uses 300 ms.
            frameInterval = 60;
        }
        else {
            frameInterval = 300;
        }

        if (encoder != null)
            encoder.setIntervalMs(frameInterval);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        if (encoder != null) {
            if (enabled)
                encoder.resumeRequests();
            else
                encoder.pauseRequests();
        }
    }

    @Override
    public void setFrameCallback(EncoderListener cb) {
        this.frameCallback = cb;
    }

    @Override
    public void onProjectionStopped(FrameProcessor processor)
    {
        processor.restart();
    }

    @Override
    public void onRequest()
    {
        // Rebuilds the whole capture chain from the stored config. The state ends as pause; only
        // onTick sets running.
        if (isEncoderRunning()) {
            releaseSurfaceReader();
        }
        applyConfig(configWidth, configHeight, configRotation);
        createSurfaceReader();
        requestFrame(true);
        this.state = FrameBufferState.pause;
    }

    @Override
    public void onStop()
    {
        releaseSurfaceReader();
        stopFrameSource();
        this.state = FrameBufferState.stop;
    }

    @Override
    public void onPause()
    {
        if (videoEncoder != null) {
            videoEncoder.pause();
        }
        this.state = FrameBufferState.pause;
    }

    @Override
    public void onTick()
    {
        if (videoEncoder != null) {
            videoEncoder.resume();
        }
        requestFrame(true);
        this.state = FrameBufferState.running;
    }

    @Override
    public void onPayload(Object payload)
    {
        // Only logs; applyConfig still records the new size, and reconfigureSurface returns early
        // without a capture, so the next onRequest builds with it.
        if (encoderRunning == false) {
            Log.e("MediaProjectionFB", "***************************************************");
            Log.e("MediaProjectionFB", "changeCaptureInfo - video encoder is not running!!");
            Log.e("MediaProjectionFB", "***************************************************");
        }

        CaptureInfo info = (CaptureInfo)payload;
        if (info == null) {
            Log.e("MediaProjectionFB", "changeCaptureInfo - config is null!!");
            return;
        }

        if (!isSameConfig(info.width, info.height, info.rotation)) {
            applyConfig(info.width, info.height, info.rotation);
            reconfigureSurface();
        }

        requestFrame(false);
    }

    @Override
    public void onResume()
    {
        if (encoderRunning == false) {
            Log.e("MediaProjectionFB", "***************************************************");
            Log.e("MediaProjectionFB", " onHandlerUpdateFrame - video encoder is not running!!");
            Log.e("MediaProjectionFB", "***************************************************");
        }
        // captureFrame checks readiness and the pending-request flag itself.
        captureFrame();
    }
}
