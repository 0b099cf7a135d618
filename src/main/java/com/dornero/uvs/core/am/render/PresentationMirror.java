/*
 * Shows a presentation-type virtual display inside the GL scene and routes touches on it to a page
 * presenter. startPresentation creates the display, stores its pixel size and builds a region for
 * the current orientation. draw skips the first five frames after construction or after any page
 * change. On a touch-down inside the region, the presenter is asked whether it takes the touch. If
 * it does, the whole gesture is mapped into display pixels and queued on the handler. The same
 * handler carries page, mode, status and region-activity messages, so the presenter receives them
 * all in order on one thread.
 */
package com.dornero.uvs.core.am.render;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;

import com.dornero.uvs.core.am.MirrorWindow;
import com.dornero.uvs.core.overlay.presentation.DisplayPresenter;
import com.dornero.uvs.core.overlay.presentation.PresentationHost;
import com.dornero.uvs.core.am.presentation.display.DisplayPresentation;
import com.dornero.uvs.core.display2.ScreenInfo;

import java.util.HashMap;
import java.util.List;

public class PresentationMirror extends ProjectionRenderer implements Handler.Callback, DisplayPresenter.DisplayPresenterListener {
    private DisplayPresenter presenter;

    /**
     * Virtual display size in pixels, used to scale screen touches into display coordinates.
     */
    private int displayWidth, displayHeight;

    private PresentationCallback callback;
    Handler handler;

    public interface PresentationCallback {
        void onPresentationReady(Display display, Context c,PresentationHost presenter );
        void onPresentationChanged(PresentationHost presenter);
    }

    private int frameCount=0;
    /**
     * Destination rect keyed by orientation; a missing key makes buildRegion fall back to the full
     * viewport.
     */
    private HashMap<Integer, Rect> regionMap = new HashMap<>();
    /**
     * Cleared by release so postRotation and postContent stop queuing messages.
     */
    boolean running=true;
    private boolean touchActive=false;
    private Matrix touchMatrix;

    public PresentationMirror(Context c, MediaProjection p, PresentationCallback callback, List<Integer> disabledIds) {
        super(c, p);
        this.callback=callback;
        // A Handler built with only a callback uses the constructing thread's looper, so every
        // message below runs on that thread.
        handler = new Handler(this);

        presenter = new DisplayPresenter(c, this , disabledIds);
    }

    @Override
    public void onPresentationShown(Display display, Context c) {
        if(callback!=null) {
            callback.onPresentationReady(display, c, null);
        }
    }

    @Override
    public void onPageChanged(DisplayPresentation page, boolean visible) {
        if(page!=null) {
            // Resetting the counter makes draw skip five frames again after a page change;
            // visibility follows the presenter.
            frameCount=0;
        }
        setVisible(visible);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // The event is a copy made in onTouchEvent and owned by the message, so it is
                // recycled once dispatched.
                presenter.dispatchTouch((MotionEvent) msg.obj);
                ((MotionEvent) msg.obj).recycle();
                break;
            case 2:
                presenter.selectPage((String)msg.obj);
                break;
            case 3:

                // Message 3 comes from postRotation and carries the orientation in arg1.
                presenter.setPageMode(msg.arg1);
                break;
            case 4:
                presenter.updateStatus(msg.arg1, msg.arg2);
                break;
            case 5:
                presenter.setRegionActive(msg.arg1, msg.arg2!=0);
                break;
        }
        return false;
    }

    @Override
    public void draw() {
        if (!isIdle()) return;

        // 처음 몇 프레임은 건너뛴다
        if(frameCount++<5)  return;

        super.draw();
    }

    @Override
    public void release() {
        super.release();

        running=false;
        handler.removeCallbacksAndMessages(null);
        presenter.release();

        callback =null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if(action == MotionEvent.ACTION_DOWN) {
            // Each new gesture starts unclaimed; only a down that the presenter accepts turns
            // forwarding on.
            touchActive=false;
            MirrorWindow region=getCurrentRegion();
            if(region!=null  && region.contains((int)ev.getX(), (int)ev.getY())) {
                MotionEvent tmp= MotionEvent.obtain(ev);
                // The hit test uses a transformed copy so that ev keeps screen coordinates for the
                // copies queued below.
                transformTouch(tmp);
                int orientation = region.getScreenInfo().getOrientation();
                boolean handled = presenter.handleTouch(orientation, (int)tmp.getX(), (int)tmp.getY());
                tmp.recycle();
                if(handled) {
                    touchActive=true;
                    // The matrix is captured at the down and reused for every event of the
                    // gesture, even if the region changes meanwhile.
                    touchMatrix=createTouchMatrix();
                }
            }
        }
        if(touchActive) {
            MotionEvent copy = MotionEvent.obtain(ev);
            copy.transform(touchMatrix);
            // A copy is mapped and queued, since the framework reuses ev after dispatch.
            handler.sendMessage(handler.obtainMessage(1, copy));
            return true;
        }
        return false;
    }

    public void postRotation(int orientation) {
        if (!running) return;
        handler.sendMessage(handler.obtainMessage(3, orientation,0));
    }

    @Override
    public void setScreenInfo(ScreenInfo screenInfo) {
        super.setScreenInfo(screenInfo);
        refreshRegion();
    }

    public void startPresentation(int displayWidth, int displayHeight, ScreenInfo info) {
        // The display is created before the size fields and screen info are set, and refreshRegion
        // then needs viewport already set.
        super.setupVirtualDisplay("presentation", displayWidth, displayHeight, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
		this.displayWidth=displayWidth;
		this.displayHeight=displayHeight;

        super.setScreenInfo(info);
        refreshRegion();
    }


    public void showContent(String pageId, MirrorWindow region) {
        presenter.setPageData(pageId, region);
    }

    public MirrorWindow buildRegion(ScreenInfo info) {
        MirrorWindow region = new MirrorWindow();
        region.setScreenInfo(info);

        Rect dRect = regionMap.get(info.getOrientation());
        // No rect stored for this orientation, so the whole viewport is used. The viewport must be
        // set before startPresentation or setScreenInfo with a non-null info.
        if(dRect==null)  dRect = new Rect(0,0,viewport.width(), viewport.height());
        // The region receives its own copy of the viewport, so later setViewport calls do not
        // reach it.
        region.setViewport(new Rect(viewport));
        region.setDestRect(dRect);
        region.setAppearanceEffect(2);
        region.update();

        return region;
    }

    private void refreshRegion() {
        applyRegion(screenInfo);
    }

    private void applyRegion(ScreenInfo info) {
        if(info==null) return;

        MirrorWindow region = buildRegion(info);
        setRegion(region);
    }

    private Matrix createTouchMatrix() {
        Matrix matrix = new Matrix();
        Rect screenRect = getRegion().getScreenRect();
        matrix.setTranslate(-screenRect.left, -screenRect.top);
        // Maps the screen rect to virtual display pixels. Example: rect (100,50)-(500,350), displayWidth
        // 1200, displayHeight 900: (300,200) → (200,150) → (600,450).
        matrix.postScale((float)displayWidth/screenRect.width(),(float)displayHeight/screenRect.height());
        return matrix;
    }

    private void transformTouch(MotionEvent ev) {
        // When the presenter is not showing, the copy keeps screen coordinates.
        if(!presenter.isShowing())    return;
        MirrorWindow region = getRegion();
        if(region==null) return;
        Rect screenRect = region.getScreenRect();

        Matrix matrix = new Matrix();
        matrix.setTranslate(-screenRect.left, -screenRect.top);
        matrix.postScale((float)displayWidth/screenRect.width(),(float)displayHeight/screenRect.height());

        ev.transform(matrix);
    }


    public void addPage(DisplayPresentation presentation) {
		presenter.addPage(presentation);
    }

    public void postContent(String pageId) {
        if (!running) return;
        // Any still-pending page request is dropped, so only the latest page id gets selected.
        handler.removeMessages(2);
        handler.sendMessage(handler.obtainMessage(2, pageId));
    }

}
