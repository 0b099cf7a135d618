/*
 * Mirrors the primary screen through a square virtual display that shows a MirrorPresentation, and
 * draws the capture with the inherited screen capture rendering. setupPrimary must run first: it
 * records the requested size, computes the capture size and creates the display. Screen info and
 * PdiState updates are posted to a Handler with codes 0 and 1, and each calls deliverFrame.
 * deliverFrame builds a LayerState only when both are present and the PdiState has a canvas, then
 * installs it and reports it to the FrameListener. The layer marks itself ready at construction.
 */
package com.dornero.uvs.core.am.layer;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;

import com.dornero.uvs.core.am.LayerState;
import com.dornero.uvs.core.am.presentation.MirrorPresentation;
import com.dornero.uvs.core.am.presentation.controller.PdiState;
import com.dornero.uvs.core.screen.ScreenInfo;
import com.dornero.uvs.core.utils.ImageSize;

public class PrimaryDisplayLayer extends ScreenCaptureLayer implements Handler.Callback{

    /**
     * The bounding size given to setupPrimary; each screen info update refits the capture size
     * inside it.
     */
    private int requestedWidth;
    private int requestedHeight;
    private ImageSize captureSize;
    /**
     * The latest PdiState, kept so that a later screen info update can rebuild the layout with it.
     */
    private PdiState pendingInfo;

    private int displayWidth;
    private int displayHeight;

    private boolean running = true;


    MirrorPresentation primaryPresentation;

    private boolean touchHit = false;

    private Handler handler;
    /**
     * The last inputs the FrameListener accepted. All three are cleared when no listener is set,
     * and left as they were if the listener throws.
     */
    PdiState currentInfo = null;
    ScreenInfo currentRequest = null;
    ImageSize currentCaptureSize = null;

    public PrimaryDisplayLayer(Context context, MediaProjection p) {
        super(context, p);
        this.handler = new Handler(this);
        setReady(true);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                applyScreenInfo((ScreenInfo) msg.obj);
                break;
            case 1:
                applyInfo((PdiState) msg.obj);
                break;
        }

        return false;
    }

    @Override
    public void draw() {
        if (isScaleDefault()) {
            super.draw();
        }
    }

    @Override
    public void release() {
        super.release();
        // Cleared so that later setScreenInfo and setDisplayInfo calls post nothing.
        this.running = false;
        if (primaryPresentation != null) {
            primaryPresentation.stopMirroring();
            primaryPresentation.dismiss();
            primaryPresentation = null;
        }
        this.handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                LayerState state = getCurrentState();
                if (state != null) {
                    // touchHit changes only on ACTION_DOWN and only while a state exists;
                    // otherwise the previous gesture's result carries over.
                    if (state.containsPoint((int) event.getX(), (int) event.getY())) {
                        touchHit = true;
                    } else {
                        touchHit = false;
                    }
                }
                break;
        }

        if (!touchHit) {
            ret = false;
        }
        return ret;
    }

    @Override
    public void setScreenInfo(ScreenInfo screenInfo) {
        // Screen info is queued rather than applied here, so the layout rebuild runs on the
        // handler thread; after release nothing is posted.
        if (running) {
            handler.sendMessage(handler.obtainMessage(0, screenInfo));
        }
    }

    public void setDisplayInfo(PdiState info) {
        if (running) {
            handler.sendMessage(handler.obtainMessage(1, info));
        }
    }

    public void setupPrimary(int width, int height, ScreenInfo screenInfo) {
        this.requestedWidth = width;
        this.requestedHeight = height;
        super.setScreenInfo(screenInfo);
        // screenInfo must be non-null here, because computeCaptureSize reads its size.
        captureSize = computeCaptureSize(requestedWidth, requestedHeight, screenInfo);
        Log.d(logTag + ".ecaros", String.format("createDisplay) MaxCaptureSize=%s (%d,%d)", captureSize.toString(), requestedWidth, requestedHeight));
        // The display is a square of the larger side, so 1280x720 gives 1280x1280, and
        // computeOffsetRect can centre the frame whether or not orientation 1 swaps its sides.
        int side = width > height ? width : height;
        super.setupDisplay("primary", side, side, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
        this.displayWidth = width;
        this.displayHeight = height;


        // virtualDisplay exists only after setupDisplay, so the presentation has to be created
        // after it.
        primaryPresentation = new MirrorPresentation(this.context, virtualDisplay.getDisplay(), mediaProjection);

        primaryPresentation.show();


    }

    private void applyScreenInfo(ScreenInfo screenInfo) {
        super.setScreenInfo(screenInfo);
        // requestedWidth and requestedHeight come from setupPrimary, which must therefore have run
        // before any queued screen info is handled.
        this.captureSize = computeCaptureSize(requestedWidth, requestedHeight, screenInfo);
        sendFrame(0);
    }

    private void applyInfo(PdiState info) {
        this.pendingInfo = info;
        sendFrame(1);
    }

    private ImageSize computeCaptureSize(int width, int height, ScreenInfo screen) {
        Size deviceSize = screen.getSize();
        int deviceHeight = deviceSize.getHeight();
        int deviceWidth = deviceSize.getWidth();
        // With 1280x720 requested and a device size of 1080x2340: 1280*1080 = 1382400 is less than
        // 720*2340 = 1684800, so height becomes 1280*1080/2340 = 590 under integer division, and
        // the result is 1280x590.
        if (width * deviceWidth < height * deviceHeight) {
            height = width * deviceWidth / deviceHeight;
        } else {
            width = height * deviceHeight / deviceWidth;
        }

        return new ImageSize(width, height);
    }

    private Rect computeOffsetRect(ImageSize captureSize, ImageSize canvasSize, int displayOrientation) {
        int widthInRotate;
        int heightInRotate;
        // Orientation 1 swaps the capture sides. For 1280x590 in a 1280x1280 display that gives
        // 590x1280 with offsetX = (1280-590)/2 = 345 and offsetY = 0, so the rect is (345, 0, 935,
        // 1280).
        if (displayOrientation == 1) {
            widthInRotate = captureSize.getHeight();
            heightInRotate = captureSize.getWidth();
        } else {
            widthInRotate = captureSize.getWidth();
            heightInRotate = captureSize.getHeight();
        }
        // Center the rotated frame in the virtual display
        int offsetX = (width - widthInRotate) / 2;
        int offsetY = (height - heightInRotate) / 2;

        Rect outRect = new Rect(0,
                0,
                widthInRotate,
                heightInRotate);

        outRect.offset(offsetX, offsetY);

        return outRect;
    }

    private LayerState buildPrimaryLayout(ImageSize captureSize, ScreenInfo screen, PdiState info) {
        LayerState state = new LayerState();
        state.setScreen(screen);
        Rect canvas = info.getCanvas();
        // When the PdiState has no canvas, the whole viewport is used, which needs setViewport to
        // have run.
        if (canvas == null) {
            Rect initialCanvas = new Rect(0, 0, viewport.width(), viewport.height());
            canvas = initialCanvas;
        }
        ImageSize size = captureSize;
        Rect frameRect = computeOffsetRect(size, new ImageSize(canvas), state.getScreen().getOrientation());
        Rect crop = info.getCropRect(state.getScreen().getOrientation());
        // With no crop for this orientation, the whole centred frame becomes the origin.
        if (crop == null) {
            crop = new Rect(frameRect);
        }
        state.setRect(frameRect);
        state.setCrop(canvas);
        state.setOrigin(crop);
        // Flag 2 is set only for visible info; otherwise the flags keep their default.
        if (info.isVisible()) {
            state.setFlags(2);
        }
        state.build();
        return state;
    }

    private void sendFrame(int order) {
        deliverFrame(order, screenInfo, pendingInfo);
    }

    private void deliverFrame(int order, ScreenInfo screen, PdiState primary) {
        if (screen != null && primary != null) {

            // A PdiState without a canvas is ignored silently: no state is set and the listener is
            // not called.
            if (!primary.hasCanvas()) {
                return;
            }

            LayerState state = buildPrimaryLayout(captureSize, screen, primary);

            // The state is committed before setState compares it with the previous state and, on a
            // difference, rebuilds the model matrix from its source rect.
            state.commit();

            setState(state);

            FrameListener listener = getFrameListener();
            if (listener != null) {
                // A throwing listener is caught and its stack trace printed, so the handler keeps
                // running, and the current* record stays unchanged.
                try {
                    listener.onFrameChanged(primary.getId(), state);
                    currentInfo = primary;
                    currentRequest = screen;
                    currentCaptureSize = captureSize;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                currentCaptureSize = null;
                currentInfo = null;
                currentRequest = null;
            }
        }
    }

}
