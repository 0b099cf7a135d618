/*
 * Captures a virtual display that hosts presentation pages, draws it like any screen capture
 * layer, and forwards touches that land on the captured area to those pages. Page switches, page
 * display, indicator and panel changes and touch dispatch are queued as Handler messages with
 * codes 1 to 5. handleMessage carries them out through the PresentationManager on the looper of
 * the thread that built the layer. setupPresentation creates the display and the first layout, and
 * later screen info changes rebuild the LayerState through buildLayout. The running flag stops
 * further posts once release has run.
 */
package com.dornero.uvs.core.am.layer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;

import com.dornero.uvs.core.am.LayerState;
import com.dornero.uvs.core.am.presentation.PageListener;
import com.dornero.uvs.core.am.presentation.PresentationManager;
import com.dornero.uvs.core.am.presentation.controller.PresentationController;
import com.dornero.uvs.core.screen.ScreenInfo;

import java.util.HashMap;
import java.util.List;

@TargetApi(17)
public class PresentationLayer extends ScreenCaptureLayer implements Handler.Callback, PresentationManager.PresentationListener {

    /**
     * Per-orientation canvas rectangles read by buildLayout; an orientation with no entry falls
     * back to the whole viewport.
     */
    private HashMap<Integer, Rect> displayRects = new HashMap<>();

    Handler handler;
    /**
     * Counts draw calls since the last page change; nothing is drawn while it is below 5.
     */
    private int frameCount = 0;

    private PresentationManager presentations;

    boolean running = true;
    private int presentationWidth;
    private int presentationHeight;
    private boolean touchActive = false;
    private Matrix touchMatrix;

    private PresentationLayer.PresentationListener callback;

    public PresentationLayer(Context context, MediaProjection mediaProjection, PresentationLayer.PresentationListener listener, List<Integer> ignoredDisplays) {
        super(context, mediaProjection);
        this.callback = listener;
        // Handler(Callback) binds to the looper of the constructing thread, so that thread needs
        // one, and all queued work runs there.
        this.handler = new Handler(this);
        this.presentations = new PresentationManager(context, this, ignoredDisplays);
    }

    @Override
    public void onPresentationShown(Display display,Context context) {
        if (callback != null) {
            callback.onDisplayReady(display, context, null);
        }
    }

    @Override
    public void onPageChanged(PresentationController page, boolean available) {
        // A null page leaves the frame counter alone, while a real page restarts the five-frame
        // delay; activity follows availability either way.
        if (page != null) {
            this.frameCount = 0;
        }
        setActive(available);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // 1 dispatches a queued touch, 2 switches to a named page, 3 shows a page for a mode, 4
        // updates an indicator with two integers, and 5 sets panel visibility, where a nonzero
        // arg2 means visible.
        switch (msg.what) {
            case 1:
                presentations.dispatchTouch((MotionEvent) msg.obj);
                break;
            case 2:
                presentations.switchToPage((String) msg.obj);
                break;
            case 3:
                presentations.showPage(msg.arg1);
                break;
            case 4:
                presentations.updateIndicator(msg.arg1, msg.arg2);
                break;
            case 5:
                presentations.setPanelVisible(msg.arg1, msg.arg2 != 0);
                break;
        }

        return false;
    }

    @Override
    public void draw() {
        if (isScaleDefault()) {
            // Post-increment: calls with counts 0 to 4 draw nothing, so the first frame drawn
            // after a page change is the sixth call.
            if (this.frameCount++ >= 5) {
                super.draw();
            }
        }
    }

    @Override
    public void release() {
        super.release();
        this.running = false;
        // Pending touches and page requests are dropped before the manager is released, so none
        // reach it afterwards.
        this.handler.removeCallbacksAndMessages(null);
        this.presentations.release();
        this.callback = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.touchActive = false;
                // The hit test runs only on ACTION_DOWN; the resulting touchActive decides every
                // later event of the gesture.
                LayerState state = getCurrentState();
                if (state != null && state.containsPoint((int) event.getX(), (int) event.getY())) {
                    // A copy is transformed so that the original event keeps its capture
                    // coordinates for the per-event transform below.
                    MotionEvent changedEvent = MotionEvent.obtain(event);
                    transformEvent(changedEvent);
                    if (presentations.handleTouch(state.getScreen().getOrientation(), (int) changedEvent.getX(), (int) changedEvent.getY())) {
                        this.touchActive = true;
                        // The matrix is fixed when the press lands, so a layout change during the
                        // gesture does not shift later points.
                        this.touchMatrix = computeTouchMatrix();
                    }
                }
                break;
        }

        if (this.touchActive) {
            // transform rewrites this event's coordinates in place before a copy of it is queued.
            event.transform(this.touchMatrix);
            // MotionEvent.obtain makes a separate copy, so the queued event does not depend on the
            // caller's object.
            handler.sendMessage(handler.obtainMessage(1, MotionEvent.obtain(event)));
        } else {
            // Returning false leaves the touch for other layers when no page accepted the press.
            ret = false;
        }

        return ret;
    }

    public void setPresentationMode(int mode) {
        if (running) {
            // The mode travels as arg1 and reaches showPage on the handler thread.
            handler.sendMessage(handler.obtainMessage(3, mode, 0));
        }
    }

    @Override
    public void setScreenInfo(ScreenInfo screenInfo) {
        super.setScreenInfo(screenInfo);
        this.refreshLayout();
    }

    public void setupPresentation(int width, int height, ScreenInfo screenInfo) {
        // Creates the capture display at the requested size with the presentation flag; the same
        // size later scales touches in computeTouchMatrix.
        super.setupDisplay("presentation", width, height, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
        this.presentationWidth = width;
        this.presentationHeight = height;
        super.setScreenInfo(screenInfo);
        this.refreshLayout();
    }

    public void addPresentation(String name, LayerState state) {
        presentations.updatePage(name, state);
    }

    public LayerState buildLayout(ScreenInfo screen) {
        LayerState state = new LayerState();
        state.setScreen(screen);
        // The rect is a copy of the viewport, so setViewport must run before any layout is built;
        // flag 2 is set on every state built here.
        Rect displayCanvas = displayRects.get(screen.getOrientation());
        if (displayCanvas == null) {
            Rect initialCanvas = new Rect(0, 0, this.viewport.width(), this.viewport.height());
            displayCanvas = initialCanvas;
        }
        Rect crop = new Rect(this.viewport);
        state.setRect(crop);
        state.setCrop(displayCanvas);
        state.setFlags(2);
        state.build();
        return state;
    }

    private void applyLayout(ScreenInfo screen) {
        // No layout is built until screen info is known.
        if (screen != null) {
            setState(buildLayout(screen));
        }
    }

    private void refreshLayout() {
        applyLayout(screenInfo);
    }

    private Matrix computeTouchMatrix() {
        // Maps capture coordinates to presentation pixels by shifting by the canvas origin and
        // then scaling by presentation size over canvas size. With canvas (100,200,640,560) and a
        // 1920x1080 presentation, the point (370,380) becomes (270,180) and then (960,540), the
        // presentation centre.
        Matrix transformMatrix = new Matrix();
            /// Transform: capture coord -> local (screen) coord
        Rect canvas = getState().getScreenRect();
        transformMatrix.setTranslate(-canvas.left, -canvas.top);
            /// Transform: local (unscaled pixels) -> physical pixels
        transformMatrix.postScale((float) presentationWidth / canvas.width(),
                (float) (presentationHeight) / canvas.height());

        return transformMatrix;
    }

    private void transformEvent(MotionEvent event) {
        // Unlike computeTouchMatrix, this applies only while a presentation is showing; otherwise
        // the copy keeps its capture coordinates.
        if (presentations.isShowing()) {

            LayerState state = getState();
            if (state != null) {

                Rect canvas = state.getScreenRect();

                    /// Build transform matrix
                Matrix transform = new Matrix();
                    /// Transform: capture coord -> local (screen) coord
                transform.setTranslate(-canvas.left, -canvas.top);
                    /// Transform: local (unscaled pixels) -> physical pixels
                transform.postScale((float) presentationWidth / canvas.width(),
                        (float) (presentationHeight) / canvas.height());
                    /// Transform event from local screen coordinates -> presentation local coordinates
                event.transform(transform);
            }
        }
    }

    /// Presentation display listener
    public interface PresentationListener {
        /**
         * This layer passes null as the page listener when a presentation is shown.
         */
        void onDisplayReady(Display display,Context contexts, PageListener pageListener);
        void onInfoReady(PageListener pageListener);

    }
    public void addPage(PresentationController pageController) {
        presentations.addPage(pageController);
    }

    public void setPresentationName(String name) {
        if (running) {
            // Older unprocessed switch requests are removed, so only the latest name is applied.
            handler.removeMessages(2);
            handler.sendMessage(handler.obtainMessage(2, name));
        }
    }
}
