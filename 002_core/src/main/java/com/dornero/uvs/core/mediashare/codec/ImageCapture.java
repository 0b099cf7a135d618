/*
 * Mirrors the screen through MediaProjection into an ImageReader, crops each frame to a detected
 * content area, and draws it with a rotation onto the configured Surface through a FrameRenderer.
 * The public setters run on the caller's thread but post their work to a VideoRequestThread, and
 * most of them block on a CountDownGate until it finishes, so capture objects are created and
 * destroyed on that thread. setConfig must be called first: it builds the thread, sets up capture
 * and the surface, and then starts the frame requests that arrive as onFrame. The lock object
 * guards the reader, renderer, region rectangles and sizes, which onFrame shares with the setup,
 * teardown and flag methods.
 */
package com.dornero.uvs.core.mediashare.codec;

import android.annotation.TargetApi;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;

import com.dornero.uvs.core.common.CoreConfig;
import com.dornero.uvs.core.mediashare.CaptureConfig;
import com.dornero.uvs.core.render.FrameRenderer;
import com.dornero.uvs.core.utils.CountDownGate;
import com.dornero.uvs.core.utils.ImageUtil;
import com.dornero.uvs.core.SystemFactory;

import java.nio.ByteBuffer;

/**
 * Captures screen frames with MediaProjection and render those image to a Surface.
 * 
 * 
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ImageCapture implements VideoSink, VideoRequestThread.RequestCallback {

    /**
     * Worker created by the first setConfig and discarded by stop; capture and surface changes are
     * posted to it.
     */
    private VideoRequestThread captureThread;

    /**
     * Id of the thread that last called setConfig.
     */
    private int threadId;

    /**
     * Surface size with width and height swapped for 90 and 270 degree rotations, passed to the
     * renderer as the draw size.
     */
    protected int captureWidth;

    protected int captureHeight;

    /**
     * Rotation in degrees taken from the configuration; onFrame starts from it, and rotation lock
     * may remap it.
     */
    protected int rotation;

    private MediaProjection projection  = null;

    private VirtualDisplay  vd          = null;

    protected ImageReader     imageReader = null;

    /**
     * Pixel size of the last analysed frame buffer, with the width taken as row stride over pixel
     * stride, so any row padding is included.
     */
    protected Rect            imageRect;

    protected FrameRenderer   renderer   = null;

    private CaptureConfig     config;

    private SinkCallback      listener   = null;

    /**
     * Cached crop rectangles for upright (0/180) and sideways (90/270) device rotation; an empty
     * rect means detection has not yet succeeded for that orientation.
     */
    private Rect              portraitRegion;

    private Rect              landscapeRegion;

    private Rect              physicalSize;

    /**
     * Value from getReqFlags, passed as the density argument when the virtual display is created.
     */
    private int               displayDensity;

    private int              surfaceWidth;
    private int              surfaceHeight;

    /**
     * When set, a detected upright rectangle is used as it is instead of as a reader-wide window
     * centred on it.
     */
    private boolean          fixedRegion = false;
    /**
     * When set, onFrame remaps the draw rotation from the device rotation instead of keeping the
     * configured one.
     */
    protected boolean          rotationLocked = false;
    /**
     * Device rotation last used to set the crop region; -1 makes the next frame set it again.
     */
    protected int              lastRotation = -1;

    boolean             dumpFrames = false;
    long                frameCount;

    protected Object lock = new Object();

    /**
     * Reports a stopped projection with the listener read at call time, so once stop() has cleared
     * the listener nothing is reported.
     */
    private class ImageProjectionCallback extends MediaProjection.Callback {
        private VideoSink source;

        public ImageProjectionCallback(VideoSink source) {
            super();
            this.source = source;
        }

        @Override
        public void onStop() {
            super.onStop();
            if (listener != null) listener.onSinkChanged(source);
        }

    }

    /**
     * Resets the fps counters, creates and starts the worker once, then waits while the worker
     * builds the capture pipeline and the renderer; the frame rate and init are sent only
     * afterwards, so the first frame request finds both ready.
     */
    @Override
    public synchronized void setConfig(final CaptureConfig config) {
        finfps = 0;
        startfps = 0;

        this.config = config;

        threadId = android.os.Process.myTid();
        if (captureThread == null) {
            captureThread = new VideoRequestThread("vsmp", this);
            captureThread.startThread();
        }

        final CountDownGate gate = new CountDownGate();
        captureThread.post(new Runnable() {
            @Override
            public void run() {
                setUpCapture();
                configureSurface(config.getWidth(), config.getHeight(), config.getRotation(), config.getSurface());
                gate.release();
            }
        });
        gate.await();
        captureThread.setFrameRate(config.getFrameRate());
        captureThread.sendInit();
    }

    /**
     * Rebuilds capture and surface one second later without waiting for it; with no stored config
     * it logs and returns, and with no worker it does nothing.
     */
    @Override
    public void restart() {
        final CaptureConfig config = this.config;
        if (config == null) {
            Log.e("vs_media", "restart - vsi is null");
            return;
        }

        if (captureThread != null) {
            captureThread.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Both flags are read before configureSurface because its releaseSurface call
                    // resets them to false; applying them again afterwards also empties the cached
                    // regions, so detection runs again.
                    boolean active = fixedRegion;
                    boolean paused = rotationLocked;

                    setUpCapture();
                    configureSurface(config.getWidth(), config.getHeight(), config.getRotation(), config.getSurface());
                    applyFixedRegion(active);
                    applyRotationLock(paused);
                }
            }, 1000);
        }
    }

    /**
     * Tears down capture and surface on the worker and waits for that before stopping the worker,
     * which must still be running to carry out the teardown; the listener is cleared even when
     * there is no worker.
     */
    @Override
    public synchronized void stop() {
        if (captureThread != null) {
            final CountDownGate gate = new CountDownGate();
            captureThread.post(new Runnable() {
                @Override
                public void run() {
                    tearDownCapture();
                    releaseSurface();
                    gate.release();
                }
            });
            gate.await();
            captureThread.stop();
            captureThread = null;
        }

        listener = null;
    }

    @Override
    public synchronized void pause() {
        if (captureThread != null) {
            captureThread.sendPause();
        }
    }

    @Override
    public synchronized void resume() {
        if (captureThread != null) {
            captureThread.sendResume();
        }
    }

    /**
     * Asks the worker to refresh and returns true whether or not a worker exists.
     */
    @Override
    public synchronized boolean isRunning() {
        if (captureThread != null) {
            captureThread.sendRefresh();
        }
        return true;
    }

    /**
     * Replaces the config only when a non-null one is given, recreates capture only if the virtual
     * display is gone, and rebuilds the surface only when width, height or rotation differ, so an
     * unchanged surface keeps its renderer.
     */
    @Override
    public synchronized void updateConfig(final CaptureConfig config) {
        if (captureThread != null) {
            final CountDownGate gate = new CountDownGate();
            captureThread.post(new Runnable() {
                @Override
                public void run() {
                    boolean active = fixedRegion;
                    boolean paused = rotationLocked;

                    if (config != null) ImageCapture.this.config = config;
                    final CaptureConfig current = ImageCapture.this.config;

                    // check capture surface
                    if (vd == null) {
                        setUpCapture();
                    }

                    // check surface
                    if (surfaceWidth != current.getWidth() || surfaceHeight != current.getHeight() || rotation != current.getRotation()) {
                        configureSurface(current.getWidth(), current.getHeight(), current.getRotation(), current.getSurface());
                    }
                    
                    applyFixedRegion(active);
                    applyRotationLock(paused);

                    gate.release();
                }
            });

            gate.await();

            // Reads the stored config rather than the argument, which may be null.
            captureThread.setFrameRate(this.config.getFrameRate());

        } else {
            Log.e("vs_media", "handler is null");
        }

    }

    /**
     * Sets fixed-region mode on the worker and waits; this also empties both cached regions, so
     * the next frame detects them again.
     */
    @Override
    public synchronized void setActive(final boolean active) {
        if (captureThread != null) {
            final CountDownGate gate = new CountDownGate();
            captureThread.post(new Runnable() {
                @Override
                public void run() {
                    applyFixedRegion(active);
                    gate.release();
                }
            });
            gate.await();
        }

    }
    
    @Override
    public synchronized void setPaused(final boolean paused) {
        // Nothing is posted when the lock state already matches.
        if (rotationLocked == paused) return;
        
        if (captureThread != null) {
            final CountDownGate gate = new CountDownGate();
            captureThread.post(new Runnable() {
                @Override
                public void run() {
                    applyRotationLock(paused);
                    gate.release();
                }
            });
            gate.await();
        }
    }

    @Override
    public void setOutput(VideoSink sink) {
    }

    @Override
    public void setSinkCallback(SinkCallback handler) {
        this.listener = handler;
    }

    /**
     * Tears down any earlier capture first, then creates empty regions, an RGBA_8888 ImageReader
     * of CoreConfig.captureSize that holds at most two images, and a virtual display of the
     * reader's size mirroring the screen into the reader's surface.
     */
    private void setUpCapture() {
        tearDownCapture();
        synchronized (lock) {

            imageRect = new Rect();
            landscapeRegion = new Rect();
            portraitRegion = new Rect();
            physicalSize = SystemFactory.getInstance().getDisplayRectRotated();
            projection = SystemFactory.getInstance().createProjection(new ImageProjectionCallback(this));

            displayDensity = SystemFactory.getInstance().getReqFlags();

            imageReader = ImageReader.newInstance(CoreConfig.captureSize.getWidth(), CoreConfig.captureSize.getHeight(),
                    PixelFormat.RGBA_8888, 2);

            vd = projection.createVirtualDisplay("vs_media", imageReader.getWidth(), imageReader.getHeight(),
                    displayDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null,
                    null);
        }
    }

    /**
     * Releases the virtual display before closing the reader it draws into, then stops the
     * projection; because the regions become null, setUpCapture must run again before updateRegion
     * or getCaptureRegion can use them.
     */
    private void tearDownCapture() {
        synchronized (lock) {
            // stop display capture
            if (vd != null) {
                vd.release();
                vd = null;
            }

            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }

            // stop projection
            if (projection != null) {
                SystemFactory.getInstance().stopProjection();
                projection = null;
            }

            imageRect = null;
            landscapeRegion = null;
            portraitRegion = null;
        }
    }

    /**
     * Replaces the renderer for a new output surface; the releaseSurface call at its start also
     * resets the fixed-region and rotation-lock flags, which callers restore afterwards.
     */
    private void configureSurface(int width, int height, int rotation, Surface surface) {

        releaseSurface();

        synchronized (lock) {
            surfaceWidth = width;
            surfaceHeight = height;
            captureWidth = width;
            captureHeight = height;
            this.rotation = rotation;

            // Example: a 1280x720 surface at 90 degrees gives a capture size of 720x1280, while
            // the renderer is still prepared at 1280x720.
            if(rotation == 90 || rotation == 270){
                captureWidth = height;
                captureHeight = width;
            }
            
            renderer = new FrameRenderer();

            renderer.prepare(null, surface, width, height);
            // Makes the next frame give the new renderer a crop region even if the device rotation
            // has not changed.
            lastRotation = -1;           
        }
    }

    private void releaseSurface() {
        synchronized (lock) {
            if (renderer != null) {
                renderer.release();
                renderer = null;
            }

            surfaceWidth = 0;
            surfaceHeight = 0;
            captureWidth = 0;
            captureHeight = 0;
            rotation = 0;
            fixedRegion = false;
            rotationLocked = false;         
        }
    }

    /**
     * Returns the cached region for the orientation, or a default when none has been detected;
     * returns null only when there is no reader.
     */
    protected Rect getCaptureRegion(int currentRotation) {
        Rect result = null;
        if (imageReader == null) {
            Log.e("vs_media", "capture surface is not ready!!");
            return result;
        }

         if (currentRotation == 0 || currentRotation == 180) {

            result = portraitRegion;
            if (result.width() == 0) {
                // The default upright region is a centred column of full reader height whose width
                // is height squared over width. Example: a 1920x1080 reader gives width 607 and x
                // 656, so the rect runs from 656,0 to 1263,1080.
                int regionWidth = (int) (((float) imageReader.getHeight() / (float) imageReader.getWidth()) * imageReader.getHeight());

                int x = 0;
                if (imageReader.getWidth() != regionWidth) {
                    x = (imageReader.getWidth() - regionWidth) / 2;
                }
                result = new Rect(x, 0, regionWidth + x, imageReader.getHeight());
            }

        } else {
            result = landscapeRegion;
            if (result.width() == 0) {
                // The default sideways region is the whole reader frame.
                result = new Rect(0, 0, imageReader.getWidth(), imageReader.getHeight());
            }
        }

        return result;

    }

    /**
     * Emptying both regions makes updateRegion detect them again under the new mode.
     */
    private void applyFixedRegion(boolean active) {
        synchronized (lock) {
            fixedRegion = active;
            portraitRegion.setEmpty();
            landscapeRegion.setEmpty();
        }
    }

    private void applyRotationLock(boolean paused) {
        synchronized (lock) {
            rotationLocked = paused;
        }
    }

    /**
     * Detects the content rectangle in a frame and caches it for the orientation of
     * currentRotation; it returns true only when it stores a new region, and returns false at once
     * while one is cached, so detection runs until a frame passes the checks.
     */
    protected boolean updateRegion(Image image, int currentRotation) {

        // compute actual size
        if (currentRotation == 0 || currentRotation == 180) {
            if (portraitRegion.width() > 0 && portraitRegion.height() > 0) {
                return false;
            }
        } else {

            if (landscapeRegion.width() > 0 && landscapeRegion.height() > 0) {
                return false;
            }
        }

        if (image == null) {
            Log.e("vs_media", "image is null!!!!!!!!!!!");
            return false;
        }

        // detect actual region   
        Image.Plane[] planes = image.getPlanes();
        if (planes == null) {
            Log.e("vs_media", "image planes is null!!!!!!!!!!!");
            return false;
        }

        // Example: a row stride of 7744 bytes at 4 bytes per pixel gives a width of 1936.
        imageRect.set(0, 0, planes[0].getRowStride() / planes[0].getPixelStride(), image.getHeight());

        ByteBuffer buffer = planes[0].getBuffer();
        byte[] arr = new byte[buffer.capacity()];

        // Copies the whole buffer and restores its position, so the renderer can still read the
        // image from the same place when it draws.
        int originPos = buffer.position();
        buffer.get(arr);
        buffer.position(originPos);

        Rect rect = ImageUtil.detectContentRect(arr, imageRect.width(), imageRect.height(), planes[0].getPixelStride());
                       
        if (rect == null) {
            Log.e("vs_media", "cannot found actual region!!!!");

            return false;
        }

        // compute valid rect
        if (currentRotation == 0 || currentRotation == 180) {

            float physicalSizeRatio = 0;
            // The expected content width is physical height over physical width times reader
            // height, and the detected width must lie between 80% and 120% of it. Example: a
            // physical size of 2340x1080 and a reader height of 1080 give 498, so widths from 398
            // to 597 pass.
            int current = (int) (((float) physicalSize.height() / (float) physicalSize.width()) * imageReader
                    .getHeight());

            int min = (int) (current * 0.8);
            int max = (int) (current * 1.2);

            if (rect.width() < min || rect.width() > max) {
                Log.e("vs_media", "ignored portrait actual region. because it is out of width margin (min : " + min
                        + ", max : " + max + ", rect : " + rect);
                return false;
            }

            float validRegionRatio = (float) rect.height() / (float) rect.width();
            physicalSizeRatio = (float) physicalSize.width() / (float) physicalSize.height();

            // A height-to-width ratio outside 90% to 110% of physical width over height keeps the
            // detected columns but stretches the rect to the full buffer height.
            if (validRegionRatio < (float) (physicalSizeRatio * 0.9) || validRegionRatio > (float) (physicalSizeRatio * 1.1)) {
                Log.d("vs_media", "[portrait mode] ignored valid region value. because it is over ratio. physicalSizeRatio["
                        + physicalSizeRatio + "] validRegionRatio[" + validRegionRatio + "]");
                
                rect.top = imageRect.top;
                rect.bottom = imageRect.bottom;
                
            }
            
            // Otherwise the region is a reader-wide window centred on the detected rect. Example:
            // left 711, width 498 and reader width 1920 give x 0, so the window spans 0 to 1920.
            if(fixedRegion) {
                portraitRegion.set(rect);
            } else {                
                // transfrom to center
                int x = rect.left + (rect.width() / 2) - (imageReader.getWidth() / 2);
                portraitRegion.set(x, rect.top, x + imageReader.getWidth(), rect.bottom);   
            }
            
        } else {           

            float physicalSizeRatio = 0;
            // The expected sideways width is physical width over height times reader height.
            // Example: 2340x1080 with a reader height of 1080 gives 2340, which accepts widths
            // from 1872 to 2808.
            int current = (int) (((float) physicalSize.width() / (float) physicalSize.height()) * imageReader.getHeight());

            int min = (int) (current * 0.8);
            int max = (int) (current * 1.2);

            if (rect.width() < min || rect.width() > max) {
                Log.e("vs_media", "ignored landscape actual region. because it is out of width margin (min : " + min
                        + ", max : " + max + ", rect : " + rect);
                return false;
            }

            float validRegionRatio = (float) rect.width() / (float) rect.height();
            physicalSizeRatio = (float) physicalSize.width() / (float) physicalSize.height();

            if (validRegionRatio < (float) (physicalSizeRatio * 0.9) || validRegionRatio > (float) (physicalSizeRatio * 1.1)) {
                // ignored strange rect because it is over physical size
                Log.d("vs_media", "[landscape mode] ignored valid region value. because it is over ratio. physicalSizeRatio["
                        + physicalSizeRatio + "] validRegionRatio[" + validRegionRatio + "]");

                // A ratio outside the 10% band replaces the detected rect with the whole buffer.
                rect = imageRect;
            }

            landscapeRegion.set(rect);
        }

        return true;
    }

    @Override
    public String toString() {
        return "vs_media";
    }

    /**
     * Frames counted since startfps, the time of the last fps log; setConfig resets both.
     */
    private long startfps = 0;
    private int finfps = 0;

    /**
     * Draws the newest frame and does nothing while the reader or renderer is missing;
     * acquireLatestImage skips older queued frames and returns null when no new frame is
     * available.
     */
    @Override
    public void onFrame() {

        synchronized(lock) {           
            if(renderer == null || imageReader == null) {
                return;
            }
            
            Image image = imageReader.acquireLatestImage();

            if (image != null) {
                
                int currentRotation = rotation;
            
                int tempRotation = SystemFactory.getInstance().getRotationDegrees();
    
                boolean flag = updateRegion(image, tempRotation);
    
                // The crop is sent again when a new region was stored or when the device rotation
                // differs from the one last used.
                if (flag || lastRotation != tempRotation) {
                    renderer.setCropRegion(getCaptureRegion(tempRotation));
                    
                    lastRotation = tempRotation;                
                }
                
                // fixed rotation
                if(rotationLocked) {                
    
                    // With rotation locked: device 90 with configured 0 or 90 draws at 270; device
                    // 270 with configured 0, 90 or 270 draws at 90; device 0 or 180 with
                    // configured 90 or 270 draws at 0; every other pair keeps the configured
                    // rotation.
                    switch (tempRotation) {
    
                    case 90:                    
                        if(rotation == 0 || rotation == 90) {
                            currentRotation = 270;
                        }
                        break;
                    case 270:                    
                        if(rotation == 270 || rotation == 0 || rotation == 90) {
                            currentRotation = 90;
                        }
                        break;
    
                    case 0:
                    case 180:                      
                        if(rotation == 270 || rotation == 90) {
                            currentRotation = 0;
                        }
                        break;
                    }
                }            
                
                // for fps log
                long now = System.currentTimeMillis();
                finfps++;
    
                // Logs the first frame; after that, once more than ten seconds have passed, it
                // logs the count and starts counting again.
                if (startfps == 0) {
                    Log.i("vs_media", "[video_dbg] capture - first frame");
                    startfps = System.currentTimeMillis();
    
                } else if (now - startfps > 10000) {
                    Log.i("vs_media", String.format(
                            "[video_dbg] capture - count : %d, elapsed : %d ms",
                            finfps, (now - startfps)));
    
                    startfps = System.currentTimeMillis();
                    finfps = 0;
                }
    
                // debug
                if (dumpFrames) {
                    frameCount++;
                    // Wraps back to 1 if the counter overflows.
                    if (frameCount < 0) {
                        frameCount = 1;
                    }
                    
                    ImageUtil.logImageInfo(image);
    
                    ImageUtil.saveImageAsPng(Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/capture/mediashare_" + frameCount + ".png", image);
                }
    
                // update image
                renderer.drawImage(image, imageRect.width(), imageRect.height(), captureWidth, captureHeight, currentRotation);
    
                // Closing returns the buffer to the reader; the reader holds at most two images,
                // so unclosed images would block further acquisition.
                image.close();
            }
        }       
    }

}
