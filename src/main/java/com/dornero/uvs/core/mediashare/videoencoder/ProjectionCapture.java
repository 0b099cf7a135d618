/*
 * Captures the screen through a MediaProjection into an RGBA ImageReader and redraws each captured
 * image, cropped and rotated, onto the output Surface from CaptureParams via a FrameRenderer. A
 * VideoRequestHandler thread owns all capture work: most public calls post a Runnable to it and
 * block on a Latch until it has run, while the handler calls onFrame() at the configured frame
 * rate. Shared capture state is guarded by lock. start() must come first because it creates the
 * handler thread; stop() tears down capture and renderer and ends that thread.
 */
package com.dornero.uvs.core.mediashare.videoencoder;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Environment;
import android.os.Process;
import android.util.Log;
import android.view.Surface;

import com.dornero.uvs.core.SystemFactory;
import com.dornero.uvs.core.common.CommonLimits;
import com.dornero.uvs.core.mediashare.CaptureParams;
import com.dornero.uvs.core.render.FrameRenderer;
import com.dornero.uvs.core.utils.ImageUtil;
import com.dornero.uvs.core.utils.Latch;

import java.nio.ByteBuffer;

public class ProjectionCapture implements FrameProcessor, VideoRequestHandler.Callback {
    private FrameProcessorListener callback = null;
    
    private CaptureParams params; // when start() or update() called, overwritten.
    protected FrameRenderer renderer = null;
    protected Object lock = new Object(); // for synchronize screen property referring

    private int threadId;
    /**
     * frameCounter and firstFrameTime drive the throughput log in onFrame, counting frames per
     * window of just over 10 seconds.
     */
    private int frameCounter;
    private long firstFrameTime;

    private MediaProjection projection = null;
    private VirtualDisplay virtualDisplay = null;
    protected ImageReader imageReader = null;

    private VideoRequestHandler requestHandler;

    protected Rect frameRect; // entire frame size

    // region
    private Rect landscapeRegion;
    /**
     * Cached crop rectangles for each orientation, together with landscapeRegion above; an empty
     * rect means not yet measured, so getRegion falls back to a default and updateRegions tries
     * again on the next frame. Both are null outside a setupCapture and teardownCapture pair.
     */
    private Rect portraitRegion;
    /**
     * Visible screen rect from SystemFactory, taken at setup; updateRegions uses its ratios to
     * judge detected content bounds.
     */
    private Rect screenRect;

    private boolean centered = false; // video frame in center
    protected boolean mirrored = false;

    // video frame property
    private int width;
    private int height;
    /**
     * Output size, with width and height swapped when the configured rotation is 90 or 270.
     */
    protected int outWidth;
    protected int outHeight;
    protected int rotation; // configured value

    protected int lastRotation = -1; // if changed, region must be reset

    private int displayDpi;

    /*
        Interface implementation
     */

    @Override
    public synchronized void start(final CaptureParams params) {
        // Reset so the first frame after each start opens a fresh throughput window.
        frameCounter = 0;
        firstFrameTime = 0;

        this.params = params;
        threadId = Process.myTid();

        // create thread if none
        if (requestHandler == null) {
            requestHandler = new VideoRequestHandler("vsmp", this);
            requestHandler.startHandler();
        }

        final Latch latch = new Latch();
        // Setup and configure run on the handler thread, where onFrame also runs; waiting on the
        // latch ensures the reader, display and renderer exist before frames are scheduled.
        requestHandler.post(new Runnable() {
            @Override
            public void run() {
                setupCapture();
                configure(params.getWidth(), params.getHeight(), params.getRotation(), params.getSurface());
                latch.countDown();
            }
        });

        latch.await();

        // The handler turns this into an interval of 1000 / fps, so fps must be positive.
        requestHandler.setFrameRate(params.getFps());
        requestHandler.startFrames();
    }

    @Override
    public void restart() {
        // Snapshot of params, so the delayed reconfigure uses the values current when restart()
        // was called.
        final CaptureParams current = params;
        if (current == null) {
            Log.e("vs_media", "restart - vsi is null");
            return;
        }
        if (requestHandler != null) {
            // Runs after a 1 second delay and restart() returns at once without waiting.
            // configure() calls releaseRenderer(), which resets centered and mirrored to false, so
            // both are read first and applied again afterwards; resetRegions also empties the
            // cached crops so they are measured anew.
            requestHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean centered = ProjectionCapture.this.centered;
                    boolean mirrored = ProjectionCapture.this.mirrored;

                    setupCapture();
                    configure(current.getWidth(), current.getHeight(), current.getRotation(), current.getSurface());
                    resetRegions(centered);
                    setRotationLock(mirrored);
                }
            }, 1000);
        }
    }

    @Override
    public synchronized void stop() {
        // Teardown runs on the handler thread so it cannot interleave with an onFrame; the caller
        // waits for it before the thread is stopped, then the handler is nulled so a later start()
        // builds a new one.
        if (requestHandler != null) {
            final Latch latch = new Latch();
            requestHandler.post(new Runnable() {
                @Override
                public void run() {
                    teardownCapture();
                    releaseRenderer();

                    latch.countDown();
                }
            });

            latch.await();

            requestHandler.stopHandler();
            requestHandler = null;
        }
        // Cleared so a projection stop reported after this point reaches no listener.
        callback = null;
    }

    @Override
    public synchronized void pause() {
        // Only stops scheduled frame captures; the projection and display keep running.
        if (requestHandler != null) requestHandler.pauseFrames();
    }

    @Override
    public synchronized void resume() {
        if (requestHandler != null) requestHandler.resumeFrames();
    }

    @Override
    public synchronized boolean isRunning() {
        // Requests one immediate frame capture on the handler thread and reports true whether or
        // not capture is set up.
        if (requestHandler != null) {
            requestHandler.captureFrame();
        }

        return true;
    }

    @Override
    public synchronized void setCenteredCrop(final boolean centered) {
        // Emptying both cached regions makes the next frame re-measure content bounds with the new
        // centered mode.
        if (requestHandler != null) {
            final Latch latch = new Latch();

            requestHandler.post(new Runnable() {
                @Override
                public void run() {
                    resetRegions(centered);
                    latch.countDown();
                }
            });

            latch.await();
        }
    }

    @Override
    public synchronized void update(final CaptureParams newParams) {
        // A null newParams keeps the previous params and frame rate and just re-applies them;
        // before start() has created the handler, nothing happens apart from a log line.
        if (requestHandler != null) {
            final Latch latch = new Latch();

            requestHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Saved because configure(), through releaseRenderer(), resets both flags.
                    boolean centered = ProjectionCapture.this.centered;
                    boolean mirrored = ProjectionCapture.this.mirrored;

                    if (newParams != null) {
                        params = newParams;
                    }

                    // Rebuilds the projection, reader and display when no display exists.
                    if (virtualDisplay == null) {
                        setupCapture();
                    }

                    // The renderer is rebuilt only when size or rotation changed; with the same
                    // size and rotation the existing renderer and its surface are kept.
                    if (width != params.getWidth() || height != params.getHeight() || rotation != params.getRotation()) {
                        configure(params.getWidth(), params.getHeight(), params.getRotation(), params.getSurface());
                    }

                    resetRegions(centered);
                    setRotationLock(mirrored);

                    latch.countDown();
                }
            });

            latch.await();

            if (newParams != null) {
                requestHandler.setFrameRate(newParams.getFps());
            }
        } else {
            Log.e("vs_media", "handler is null");
        }
    }

    @Override
    public synchronized void setMirrored(final boolean mirrored) {
        // Compared with the current flag on the caller thread, so repeating the same value posts
        // nothing.
        if (this.mirrored == mirrored) {
            return;
        }

        if (requestHandler != null) {
            final Latch latch = new Latch();

            requestHandler.post(new Runnable() {
                @Override
                public void run() {
                    setRotationLock(mirrored);

                    latch.countDown();
                }
            });

            latch.await();
        }
    }

    @Override
    public void setListener(FrameProcessorListener callback) {
        this.callback = callback;
    }

    @Override
    public void setDelegate(FrameProcessor processor) {
        // nope
    }

    private void setupCapture() {

        // Releasing first means repeated setups from restart or update do not stack displays,
        // readers or projections.
        teardownCapture(); // clean before new

        synchronized (lock) {
            frameRect = new Rect();
            landscapeRegion = new Rect();
            portraitRegion = new Rect();
            screenRect = SystemFactory.getInstance().getVisibleRectSwapped();

            projection = SystemFactory.getInstance().acquireProjection(new ProjectionCallback(this));
            displayDpi = SystemFactory.getInstance().getProjectionFlags();
            // The reader holds up to 2 images at the fixed ScreenSize; onFrame takes only the
            // latest, so slow rendering drops older frames instead of queuing them.
            imageReader = ImageReader.newInstance(CommonLimits.ScreenSize.getWidth(), CommonLimits.ScreenSize.getHeight(), PixelFormat.RGBA_8888, 2);
            // The virtual display renders into the reader's surface at the reader's size, using
            // the dpi value taken from getProjectionFlags.
            virtualDisplay = projection.createVirtualDisplay("vs_media", imageReader.getWidth(), imageReader.getHeight(), displayDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
        }
    }

    private void teardownCapture() {
        synchronized (lock) {
            // The display, which draws into the reader's surface, is released before the reader is
            // closed, and the projection is returned last.
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }

            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }

            if (projection != null) {
                SystemFactory.getInstance().releaseProjection();
                projection = null;
            }

            // screenRect is left as it is; the next setup replaces it.
            frameRect = null;
            landscapeRegion = null;
            portraitRegion = null;
        }
    }

    private void configure(int width, int height, int rotation, Surface surface) { // caller: requestHandler thread

        // clean before new one
        releaseRenderer();

        synchronized (lock) {
            this.width = width;
            this.height = height;
            this.outWidth = width;
            this.outHeight = height;
            this.rotation = rotation;

            // Example: 1280x720 at rotation 90 gives outWidth 720 and outHeight 1280, while the
            // renderer itself is initialised with the unswapped 1280x720.
            if (rotation == 90 || rotation == 270) {
                this.outWidth = height;
                this.outHeight = width;
            }

            renderer = new FrameRenderer();
            renderer.init(null, surface, width, height);

            // Forces onFrame to push a crop to the new renderer on its next frame, since no device
            // rotation equals -1.
            lastRotation = -1;
        }
    }

    private void releaseRenderer() {
        synchronized (lock) {
            if (renderer != null) {
                renderer.release();
                renderer = null;
            }

            // Zeroing the flags here is why callers that must keep centered and mirrored read them
            // before configure() and restore them after.
            width = height = outWidth = outHeight = rotation = 0;
            centered = mirrored = false;
        }
    }

    /**
     * Returns the cached region for the device rotation, or a default if it has not been measured
     * yet, and null when no reader exists. A measured region is returned as the cached Rect
     * itself, not a copy.
     */
    protected Rect getRegion(int rotation) {
        if (imageReader == null) {
            Log.e("vs_media", "capture surface is not ready!!");
            return null;
        }

        Rect region;

        if (rotation == 0 || rotation == 180) {
            region = portraitRegion;

            if (region.width() == 0) {
                // Portrait default is a strip as wide as height * height / width, centred in the
                // reader. For a 1920x1080 reader: 1080 / 1920 * 1080 = 607, offset (1920 - 607) /
                // 2 = 656, giving (656, 0, 1263, 1080).
                int narrowWidth = (int) ((float) imageReader.getHeight() / imageReader.getWidth() * imageReader.getHeight()); // portrait width
                int offset = 0;

                if (imageReader.getWidth() != narrowWidth) {
                    offset = (imageReader.getWidth() - narrowWidth) / 2;
                }

                region = new Rect(offset, 0,  narrowWidth + offset, imageReader.getHeight()); // crop center
            }

        } else {
            region = landscapeRegion;
            // The landscape default is the whole reader.
            if (region.width() == 0) region = new Rect(0, 0, imageReader.getWidth(), imageReader.getHeight());
        }

        return region;
    }

    private void resetRegions(boolean centered) {
        synchronized (lock) {
            this.centered = centered;

            portraitRegion.setEmpty();
            landscapeRegion.setEmpty();
        }
    }

    private void setRotationLock(boolean locked) {
        synchronized (lock) {
            mirrored = locked;
        }
    }

    /**
     * Measures the content bounds in one image and stores them as the region for the given
     * rotation. Returns true only when a new region was stored; an already measured region, a
     * missing image or planes, undetectable bounds or a width outside the margin all return false.
     */
    protected boolean updateRegions(Image img, int rotation) {

        // skip if already exist.
        if (rotation == 0 || rotation == 180) {
            if (portraitRegion.width() > 0 && portraitRegion.height() > 0) {
                return false;
            }
        } else {
            if (landscapeRegion.width() > 0 && landscapeRegion.height() > 0) {
                return false;
            }
        }

        if (img == null) {
            Log.e("vs_media", "image is null!!!!!!!!!!!");
            return false;
        }

        Image.Plane[] planes = img.getPlanes();

        if (planes == null) {
            Log.e("vs_media", "image planes is null!!!!!!!!!!!");
            return false;
        }

        // Frame width is row stride divided by pixel stride, so it includes row padding: a
        // 7744-byte stride at 4 bytes per pixel gives 1936 columns. onFrame draws with this size,
        // and frameRect stays 0x0 until this line first runs.
        frameRect.set(0, 0, planes[0].getRowStride() / planes[0].getPixelStride(), img.getHeight());

        ByteBuffer buf = planes[0].getBuffer();
        byte[] yPlane = new byte[buf.capacity()];

        // The whole plane is copied and the buffer position restored, so reading it here leaves
        // the position as it was for later readers.
        int pos = buf.position();
        buf.get(yPlane);
        buf.position(pos);
        Rect rect = ImageUtil.getContentBounds(yPlane, frameRect.width(), frameRect.height(), planes[0].getPixelStride());

        if (rect == null) {
            Log.e("vs_media", "cannot found actual region!!!!");
            return false;
        }

        if (rotation == 0 || rotation == 180) {

            float screenRatio = (float) screenRect.height() / screenRect.width();
            // The expected content width is the screen's height/width ratio times the reader
            // height, and the detected width must lie within 80% to 120% of it. With a 1920x1080
            // screenRect and a 1080-high reader: 0.5625 * 1080 = 607, so widths 485 to 728 pass.
            int portraitWidth = (int) (screenRatio * imageReader.getHeight());

            int min = (int) (portraitWidth * 0.80);
            int max = (int) (portraitWidth * 1.2);

            if (rect.width() < min || rect.width() > max) {
                Log.e("vs_media", "ignored portrait actual region. because it is out of width margin (min : " + min + ", max : " + max + ", rect : " + rect);
                return false;
            }

            float validRegionRatio = (float) rect.height() / rect.width();
            float physicalSizeRatio = (float) screenRect.width() / screenRect.height();

            // A height/width ratio more than 10% away from the screen's width/height ratio keeps
            // the detected width but stretches the region to the full frame height.
            if (validRegionRatio < (float) (physicalSizeRatio * 0.9) || validRegionRatio > (float) (physicalSizeRatio * 1.1)) {
                Log.d("vs_media", "[portrait mode] ignored valid region value. because it is over ratio. physicalSizeRatio[" + physicalSizeRatio + "] validRegionRatio[" + validRegionRatio + "]");
                rect.top = frameRect.top;
                rect.bottom = frameRect.bottom;
            }

            // Centered uses the content rect as is; otherwise the region spans the full reader
            // width centred on the content, so left can go negative: content at left 656, width
            // 607 in a 1920-wide reader gives offsetCenterX 959 - 960 = -1.
            if (centered) {
                portraitRegion.set(rect);
            } else {
                int offsetCenterX = (rect.left + rect.width() / 2) - (imageReader.getWidth() / 2);
                portraitRegion.set(offsetCenterX, rect.top, offsetCenterX + imageReader.getWidth(), rect.bottom);
            }

        } else {

            float screenRatio = (float) screenRect.width() / screenRect.height();
            // The landscape checks use the width/height ratio the same way; a ratio more than 10%
            // off replaces the detected rect with the whole frame.
            int landscapeWidth = (int) (screenRatio * imageReader.getHeight());

            int min = (int) (landscapeWidth * 0.80);
            int max = (int) (landscapeWidth * 1.2);

            if (rect.width() < min || rect.width() > max) {
                Log.e("vs_media", "ignored landscape actual region. because it is out of width margin (min : " + min + ", max : " + max + ", rect : " + rect);
                return false;
            }

            float validRegionRatio = (float) rect.width() / rect.height();
            float physicalSizeRatio = (float) screenRect.width() / screenRect.height();

            if (validRegionRatio < (float) (physicalSizeRatio * 0.9) || validRegionRatio > (float) (physicalSizeRatio * 1.1)) {
                Log.d("vs_media", "[landscape mode] ignored valid region value. because it is over ratio. physicalSizeRatio[" + physicalSizeRatio + "] validRegionRatio[" + validRegionRatio + "]");
                rect = frameRect;
            }

            landscapeRegion.set(rect);
        }

        return true;
    }

    /*
        Rendering internal-use
     */

    long frameCount;

    /**
     * When true, each frame that reaches drawing is also logged and written as a PNG under the
     * external storage capture folder, numbered by frameCount, which restarts at 1 if it
     * overflows.
     */
    boolean saveFrames = false;

    @Override
    public void onFrame() { // caller thread : handler thread.
        // Holds lock for the whole frame so the renderer, reader and regions cannot change
        // mid-frame.
        synchronized (lock) {
            if (renderer == null) return;
            if (imageReader == null) return;

            Image image = imageReader.acquireLatestImage();

            if (image != null) {

                // targetRotation starts as the configured rotation; the local rotation is the
                // device's current rotation and shadows the field, which is read below as
                // this.rotation.
                int targetRotation = rotation;
                int rotation = SystemFactory.getInstance().getRotationDegrees();

                // The crop is pushed to the renderer when a region was just measured or the device
                // rotation changed since the last push.
                if (updateRegions(image, rotation) || lastRotation != rotation) { // image changed, so reconfigure it.
                    renderer.setCrop(getRegion(rotation));
                    lastRotation = rotation;
                }

                // With mirrored set, some device and configured rotation pairs override the draw
                // rotation: device 90 with configured 0 or 90 draws at 270, device 270 with
                // configured 0, 90 or 270 draws at 90, and device 0 or 180 with configured 90 or
                // 270 draws at 0. Other pairs keep the configured rotation.
                if (mirrored) {
                    switch (rotation) {
                        case 0:
                        case 180:
                            if (this.rotation == 270 || this.rotation == 90) {
                                targetRotation = 0;
                            }
                            break;
                        case 90:
                            if (this.rotation == 0 || this.rotation == 90) {
                                targetRotation = 270;
                            }
                            break;
                        case 270:
                            if (this.rotation == 270 || this.rotation == 0 || this.rotation == 90) {
                                targetRotation = 90;
                            }
                            break;
                    }
                }

                // frame log
                long currentTime = System.currentTimeMillis();
                frameCounter++;

                if (firstFrameTime == 0) {

                    Log.i("vs_media", "[video_dbg] capture - first frame");
                    firstFrameTime = System.currentTimeMillis();

                } else {

                    long interval = currentTime - firstFrameTime;

                    // Each window longer than 10 s logs frame count and elapsed time, then starts
                    // a new window.
                    if (interval > 1000 * 10) {
                        Log.i("vs_media", String.format("[video_dbg] capture - count : %d, elapsed : %d ms", frameCounter, (currentTime - firstFrameTime)));
                        firstFrameTime = System.currentTimeMillis();
                        frameCounter = 0;
                    }
                }

                if (saveFrames) {
                    frameCount++;

                    if (frameCount < 0) {
                        frameCount = 1;
                    }

                    ImageUtil.logImageInfo(image);
                    ImageUtil.saveImageAsPng(Environment.getExternalStorageDirectory().getAbsolutePath() + "/capture/mediashare_" + frameCount + ".png", image);
                }

                // Draws from the stride-wide frame into the output size; closing the image
                // afterwards frees its slot in the 2-image reader.
                renderer.drawFrame(image, frameRect.width(), frameRect.height(), outWidth, outHeight, targetRotation);
                image.close();
            }
        }
    }

    private class ProjectionCallback extends MediaProjection.Callback {
        /**
         * The outer processor, handed to the listener so it can tell which processor lost its
         * projection.
         */
        private FrameProcessor delegate;
        public ProjectionCallback(FrameProcessor delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onStop() {
            super.onStop();

            if (callback != null) {
                callback.onProjectionStopped(this.delegate);
            }
        }
    }

    @Override
    public String toString() {
        return "vs_media";
    }
}
