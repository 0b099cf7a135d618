/*
 * Captures screen images through a ProjectionCapture that is given an ImageReader surface. Each
 * new image is compressed with UVSNatives.jcompress into a frame taken from the shared FramePool,
 * and the frame is then submitted. All capture work runs on a private looper thread: start blocks
 * until its Handler exists, restart posts code 0 to size and start the encoder, code 1 pulls the
 * latest image about intervalMs apart, code 6 resizes in place, and code 9 stops the encoder and
 * quits the looper. The encoder, the reader and the size fields are also touched from caller
 * threads such as stop, so the methods that change them are synchronized.
 */
package com.dornero.uvs.core.framebuffer;

import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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
import com.dornero.uvs.core.utils.Latch;

import java.nio.ByteBuffer;
import java.util.NoSuchElementException;

public class AdvancedMediaProjectionFrameBuffer implements FrameBuffer, FrameProcessor.FrameProcessorListener, Runnable {
    FramePool bufferQueue = null;
    Thread thread = null;
    int quality = 0;
    long lastUpdateTime = 0;
    /**
     * Target spacing between captures in milliseconds. setFastUpdate switches it between 60 and
     * 300.
     */
    int intervalMs = 60;
    Handler handler = null;
    private Latch handlerReady = new Latch();
    private boolean running = false;

    ProjectionCapture encoder = null;
    ImageReader imageReader;
    int width = 0, height = 0, rotation = 0;
    /**
     * Size of the ImageReader. releaseEncoder zeroes it, so updateDimensions must run before
     * createEncoderSurface.
     */
    int bufferWidth = 0, bufferHeight = 0;
    /**
     * Size and rotation handed to the encoder inside CaptureParams.
     */
    int outWidth = 0, outHeight = 0, outRotation = 0;
    /**
     * Largest output size seen so far. It only grows, and each growth calls UVSNatives.jcreate.
     */
    int surfaceWidth = 0, surfaceHeight = 0;
    int encodeMode = 1;
    /**
     * Quality passed to the encoder, 80 by default. start and code 6 replace it only with a
     * positive value.
     */
    int targetQuality = 80;
    /**
     * Set in landscape for rotations 0 and 180 and passed to setMirrored.
     */
    boolean rotated = false;
    private boolean started = false;
    /**
     * True from createEncoderSurface until releaseEncoder. captureFrame does nothing while it is
     * false.
     */
    boolean encoderReady = false;
    private boolean updating = false;
    EncoderListener callback = null;

    @Override
    public boolean start(int w, int h, int q, FramePool buffer) {
        bufferQueue = buffer;
        this.quality = 0;
        this.width = w;
        this.height = h;
        if (q > 0) {
            targetQuality = q;
        }
        rotation = 0;

        thread = new Thread(this);
        thread.start();

        // Waits until run has assigned handler, so posting methods must not be called before start
        // returns.
        handlerReady.await();
        // Capturing has not begun at this point. It starts only when restart posts code 0.
        running = true;
        return true;
    }

    @Override
    public boolean stop() {
        if (running) {
            Message msg = Message.obtain(handler, 9);
            // Put at the front so it runs before queued captures. The close branch stops the
            // encoder and quits the looper, and then join returns.
            handler.sendMessageAtFrontOfQueue(msg);
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Runs on the caller thread after the looper has ended. It closes the image reader, which
        // the close branch leaves open, and clears the sizes.
        releaseEncoder();
        running = false;
        return true;
    }

    @Override
    public void reconfigure(int w, int h, int q, int r) {
        Log.d("AMPFrameBuffer", String.format("changeCaptureInfo - w : %d, h : %d, quality : %d, r : %d", w, h, q, r));
        quality = q;
        FrameCaptureInfo cap = FrameCaptureInfo.obtainFrame(w, h, r, q, false);
        Message msg = Message.obtain(handler, 6, cap);
        handler.sendMessage(msg);
    }

    @Override
    public FrameData getCurrentFrame() {
        return bufferQueue.acquireLatest();
    }

    @Override
    public boolean addListener(FrameSink reciever) {
        return bufferQueue.registerSink(reciever);
    }

    @Override
    public void restart() {
        releaseBufferQueue();
        // Posts the stored size, rotation and targetQuality, so a restart rebuilds the encoder
        // with the last known configuration.
        FrameCaptureInfo cap = FrameCaptureInfo.obtainFrame(width, height, rotation, targetQuality, false);
        Message msg = Message.obtain(handler, 0, cap);
        handler.sendMessage(msg);
    }

    @Override
    public void stopUpdates() {
        Message msg = Message.obtain(handler, 4);
        handler.sendMessageAtFrontOfQueue(msg);
    }

    @Override
    public void forceUpdate(boolean enable) {
        if (callback != null) {
            if (enable) {
                callback.onMediaEvent(null);
            }
        }
    }

    /**
     * Keeps the reader only if its size matches bufferWidth by bufferHeight. Otherwise it closes
     * it and creates an RGBA_8888 reader holding two images, whose surface is then passed to the
     * encoder in CaptureParams.
     */
    private synchronized void createEncoderSurface() {
        if (imageReader != null) {
            if (imageReader.getWidth() != bufferWidth || imageReader.getHeight() != bufferHeight) {
                imageReader.close();
                imageReader = null;
            }
        }
        if (imageReader == null) {
            imageReader = ImageReader.newInstance(bufferWidth, bufferHeight, PixelFormat.RGBA_8888, /*buffer count*/2);
        }
        if (encoder == null) {
            encoder = new ProjectionCapture();
        }
        encoder.setListener(this);
        encoder.start(new CaptureParams(outWidth, outHeight, outRotation, targetQuality, 16, imageReader.getSurface()));
        encoder.setCenteredCrop(true);
        encoder.setMirrored(rotated);
        encoderReady = true;
    }

    /**
     * Undoes createEncoderSurface and zeroes the buffer and output sizes. surfaceWidth and
     * surfaceHeight are kept, so jcreate runs again only for a larger size.
     */
    private synchronized void releaseEncoder() {
        if (encoder != null) {
            encoder.stop();
            encoder = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        bufferWidth = bufferHeight = 0;
        outWidth = outHeight = outRotation = 0;
        encoderReady = false;
    }

    /**
     * Resizes without restarting the encoder, and returns early when there is none. A new reader
     * is made first, the encoder is paused, pointed at the new surface and resumed, and only then
     * is the old reader closed.
     */
    private synchronized void recreateImageReader() {
        if (encoder == null) {
            return;
        }

        ImageReader dispose = null;
        if (imageReader != null) {
            /* dispose old image reader if exist */
            if (imageReader.getWidth() != bufferWidth || imageReader.getHeight() != bufferHeight) {
                dispose = imageReader;
                imageReader = null;
            }
        }
        if (imageReader == null) {
            imageReader = ImageReader.newInstance(bufferWidth, bufferHeight, PixelFormat.RGBA_8888, /*buffer count*/2);
        }
        if (encoder != null) {
            encoder.pause();
            encoder.update(new CaptureParams(outWidth, outHeight, outRotation, targetQuality, 16, imageReader.getSurface()));
            encoder.setMirrored(rotated);
            encoder.resume();
        }
        if (dispose != null) {
            dispose.close();
        }
    }

    private boolean isEncoderReady() {
        return encoderReady;
    }

    /**
     * Example in landscape, with a rotation offset other than 90: w 1280, h 720, r 90 gives
     * rotated false, buffer and output 720 by 1280 and outRotation 0. With r 0 it gives rotated
     * true, 1280 by 720 and outRotation 90. In portrait the values pass through unchanged and
     * rotated keeps its previous value.
     */
    private synchronized void updateDimensions(int w, int h, int r) {
        width = w;
        height = h;
        rotation = r;
        bufferWidth = width;
        bufferHeight = height;
        if (SystemFactory.getInstance().isPortrait()) {
            outWidth = w;
            outHeight = h;
            outRotation = r;
        } else {
            if (r == 0 || r == 180) {
                rotated = true;
            } else {
                rotated = false;
            }
            if (rotated) {
                bufferWidth = w;
                bufferHeight = h;
                outWidth = w;
                outHeight = h;
                outRotation = 90;
                if (SystemFactory.getInstance().getRotationOffset() == 90) {
                    outRotation = 270;
                }
            } else {
                bufferWidth = h;
                bufferHeight = w;
                outWidth = h;
                outHeight = w;
                outRotation = 0;
            }
        }
        // Each side grows on its own. A surface of 1280 by 720 with an output of 720 by 1280
        // becomes 1280 by 1280, with one jcreate call.
        if (surfaceWidth < outWidth || surfaceHeight < outHeight) {
            surfaceWidth = surfaceWidth < outWidth ? outWidth : surfaceWidth;
            surfaceHeight = surfaceHeight < outHeight ? outHeight : surfaceHeight;
            UVSNatives.jcreate(surfaceWidth, surfaceHeight, encodeMode);
        }
    }

    /**
     * Returns false whenever the encoder or reader is missing, so code 6 treats that state as a
     * change.
     */
    private boolean isConfigCurrent(int w, int h, int r) {
        if (imageReader == null || encoder == null) {
            return false;
        }
        if (width != w || height != h || rotation != r) {
            return false;
        }
        return true;
    }

    private boolean releaseBufferQueue() {
        bufferQueue.recycleFilled();
        return true;
    }

    synchronized int getRemainingMillis() {
        // The subtraction stays in long and negatives clamp to 0, so the cast only ever sees
        // values from 0 to intervalMs.
        long remain = intervalMs - (System.currentTimeMillis() - lastUpdateTime);
        if (remain < 0) {
            return 0;
        }
        return (int) remain;
    }

    @Override
    public void run() {

        Looper.prepare();

        // Message codes: 0 start updates, 1 periodic update, 5 forced update,
        // 4 stop updates, 6 reconfigure, 9 close
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    Log.d("AMPFrameBuffer", "FB_UPDATE_START");
                    handler.removeMessages(0);
                    handler.removeMessages(1);
                    handler.removeMessages(5);
                    FrameCaptureInfo capInfo = (FrameCaptureInfo) msg.obj;
                    // An encoder left from an earlier start is torn down, so the new size gets a
                    // fresh encoder and reader.
                    if (isEncoderReady()) {
                        releaseEncoder();
                    }
                    // Must run before createEncoderSurface, which reads the buffer and output
                    // sizes set here.
                    updateDimensions(capInfo.getWidth(), capInfo.getHeight(), capInfo.getRotation());
                    createEncoderSurface();
                    captureFrame();
                    handler.sendEmptyMessageDelayed(1, getRemainingMillis());
                    updating = true;
                } else if (msg.what == 1) {
                    if (!updating)
                        return;
                    captureFrame();
                    handler.sendEmptyMessageDelayed(1, getRemainingMillis());
                    handler.removeMessages(5);
                } else if (msg.what == 5) {
                    if (!updating)
                        return;
                    Log.d("AMPFrameBuffer", "FB_UPDATE_FORCE");
                    handler.removeMessages(0);
                    handler.removeMessages(1);
                    handler.removeMessages(5);
                    captureFrame();
                    handler.sendEmptyMessageDelayed(1, getRemainingMillis());
                } else if (msg.what == 4) {
                    Log.d("AMPFrameBuffer", "FB_UPDATE_STOP");
                    handler.removeMessages(0);
                    handler.removeMessages(1);
                    handler.removeMessages(5);
                    releaseBufferQueue();
                    updating = false;
                } else if (msg.what == 6) {
                    Log.d("AMPFrameBuffer", "FB_RECONFIG");
                    FrameCaptureInfo capInfo = (FrameCaptureInfo) msg.obj;
                    // && binds tighter than ||, so this rebuilds when size or rotation changed,
                    // when the pipeline is missing, or when a positive quality differs from
                    // targetQuality. Example: the same 1280 by 720 at rotation 0 with quality 0 is
                    // ignored, while quality 60 against 80 rebuilds.
                    if (!isConfigCurrent(capInfo.getWidth(), capInfo.getHeight(), capInfo.getRotation())
                            || capInfo.getQuality() > 0 && capInfo.getQuality() != targetQuality) {
                        // A quality of 0 or less keeps the current targetQuality.
                        if (capInfo.getQuality() > 0) {
                            targetQuality = capInfo.getQuality();
                        }
                        updateDimensions(capInfo.getWidth(), capInfo.getHeight(), capInfo.getRotation());
                        // Keeps the running encoder and swaps only its surface. Updates continue
                        // with the next code 1.
                        recreateImageReader();
                    }
                } else if (msg.what == 9) {
                    Log.d("AMPFrameBuffer", "FB_CLOSE");
                    handler.removeMessages(1);
                    handler.removeMessages(5);
                    handler.removeMessages(0);
                    if (encoder != null) {
                        // The image reader stays open here. stop closes it through releaseEncoder
                        // after join.
                        encoder.stop();
                        encoder = null;
                    }
                    Looper.myLooper().quit();
                }
            }
        };

        handlerReady.countDown();
        Looper.loop();
    }

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Synchronized with getRemainingMillis, so the looper uses the new interval on its next
     * reschedule.
     */
    @Override
    public synchronized void setFastUpdate(boolean fast) {
        if (fast) {
            intervalMs = 60;
        } else {
            intervalMs = 300;
        }
    }

    @Override
    public void setFrameCallback(EncoderListener listener) {
        callback = listener;
    }

    /* ***
     * This method is synchronized
     */
    private synchronized void captureFrame() {
        if (!isEncoderReady()) {
            Log.e("AMPFrameBuffer", "Encoder is not ready!!");
            return;
        }
        if (imageReader == null) {
            Log.e("AMPFrameBuffer", "image reader is null!!");
            return;
        }

        // Takes the newest image and drops older ones. On null, lastUpdateTime stays unchanged, so
        // the next delay is measured from the last real capture and may be 0.
        Image image = imageReader.acquireLatestImage();
        if (image == null) {
            return; // no updates
        }

        lastUpdateTime = System.currentTimeMillis();

        int image_width = image.getWidth();
        int image_height = image.getHeight();

        Image.Plane[] planes = image.getPlanes();
        if (planes[0].getBuffer() == null) {
            Log.e("AMPFrameBuffer", "getBuffer() returns null.");
            image.close();
            return;
        }
        ByteBuffer buffer = planes[0].getBuffer();
        FrameData frame;
        try {
            // dequeue throws when no free frame exists. On this and every other exit the image is
            // closed, so it goes back to the two-image reader.
            frame = bufferQueue.dequeue();
        } catch (NoSuchElementException e) {
            Log.e("AMPFrameBuffer", "buffer is full!!");
            image.close();
            return;
        }
        // Resets position and limit so the compressor writes from index 0.
        frame.getBuffer().clear();

        int pixqlStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        // Row length in pixels including padding. For example, 5120-byte rows at 4 bytes per pixel
        // give 1280.
        int rowPaddingPixel = rowStride / pixqlStride;
        // Writes the compressed bytes into the frame buffer and returns their count. The literal
        // 75 is passed whatever targetQuality is.
        int size = UVSNatives.jcompress(buffer, image_width, image_height, rowPaddingPixel, 75, frame.getBuffer(), 0);
        // Setting the position to size and then flipping leaves limit at size and position at 0,
        // so readers see exactly the compressed bytes.
        frame.getBuffer().position(size);
        frame.getBuffer().flip();
        // Records the requested rotation, not outRotation.
        frame.setDimensions(image_width, image_height, rotation);

        if (started) {
            ImageUtil.saveImageAsPng(Environment.getExternalStorageDirectory().getAbsolutePath() + "/capture" + "/final.png", image);
            ImageUtil.saveJpegBuffer(Environment.getExternalStorageDirectory().getAbsolutePath() + "/capture" + "/final_jpeg.jpg", frame.getBuffer(), 0, frame.getBuffer().limit());
        }

        // Submitted before the image is closed. The frame keeps its own compressed copy.
        bufferQueue.submit(frame);
        image.close();
    }

    @Override
    public void onProjectionStopped(FrameProcessor processor) {
        // Restarts the processor with its stored params once its projection has stopped.
        processor.restart();
    }

    @Override
    public String getName() {
        return "AdvancedMediaProjectionFrameBuffer";
    }

    @Override
    public void setEnabled(boolean enabled) {
        /* ignore */
    }

    @Override
    public void pauseUpdates() {
    }

    @Override
    public void resumeUpdates() {
    }
}
