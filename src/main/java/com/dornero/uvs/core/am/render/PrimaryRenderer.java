/*
 * Captures the main screen through a square virtual display, shows it with a mirroring
 * presentation and draws the chosen part into the GL scene. createDisplay stores the requested
 * size, computes the capture size, creates the display and shows the presentation. Later
 * screen-info and display-state updates are queued to the handler. There, the latest screen info
 * and the pending state are combined into a MirrorWindow, which becomes the region and is reported
 * to the frame listener. A touch-down records whether the point falls inside the current region,
 * and that result holds until the next down.
 */
package com.dornero.uvs.core.am.render;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;

import com.dornero.uvs.core.am.MirrorWindow;
import com.dornero.uvs.core.overlay.presentation.MirrorPresentation;
import com.dornero.uvs.core.am.presentation.display.DisplayState;
import com.dornero.uvs.core.display2.ScreenInfo;
import com.dornero.uvs.core.utils.Dimension;

/**
 * 메인관제화면 렌더링 처리
 */
public class PrimaryRenderer extends ProjectionRenderer implements Handler.Callback {

    MirrorPresentation presentation;
    private boolean running=true;

    private boolean touchHit=false;

    private int requestedWidth, requestedHeight;
    private int surfaceWidth, surfaceHeight;
    private Dimension maxCaptureSize;
    private Handler handler;
    private DisplayState pendingInfo;

    DisplayState activeInfo= null;
    ScreenInfo activeScreenInfo = null;
    Dimension activeSize = null;

    public PrimaryRenderer(Context c, MediaProjection p) {
        super(c, p);
        this.handler = new Handler(this);

        // isSuspended reports true until setSuspended(false) is called.
        setSuspended(true);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // 0 comes from setScreenInfo, 1 from setDisplayState; both rebuild the region on the
        // handler's thread.
        switch (msg.what) {
            case 0:
                updateCapture((ScreenInfo)msg.obj);
                break;
            case 1:
                updateFrameInfo((DisplayState)msg.obj);
                break;
        }

        return false;
    }



    @Override
    public void draw() {
        if (!isIdle()) return;

        super.draw();
    }

    @Override
    public void release() {
        super.release();
        running=false;
        if (presentation != null) {
            presentation.stopMirroring();
            presentation.dismiss();
            presentation=null;
        }
        handler.removeCallbacksAndMessages(null);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if(action == MotionEvent.ACTION_DOWN) {
            MirrorWindow region=getCurrentRegion();


            // With no region yet, the previous touchHit value is kept.
            if(region!=null ) {
                if(region.contains((int)ev.getX(), (int)ev.getY()))
                    touchHit=true;
                else
                    touchHit=false;

            }



        }
        return touchHit;
    }

    @Override
    public void setScreenInfo(ScreenInfo screenInfo) {
        if (!running) return;
        // The screen info is not stored here but queued; createDisplay and updateCapture store it
        // directly through super.setScreenInfo.
        handler.sendMessage(handler.obtainMessage(0, screenInfo));
    }

    public void setDisplayState(DisplayState info) {
        if (!running) return;
        handler.sendMessage(handler.obtainMessage(1, info));
    }

    public void createDisplay(int requestedWidth, int requestedHeight, ScreenInfo screenInfo) {

        this.requestedWidth = requestedWidth;
        this.requestedHeight = requestedHeight;

        super.setScreenInfo(screenInfo);
        maxCaptureSize = computeCaptureSize(this.requestedWidth, this.requestedHeight,screenInfo);

        Log.d(logTag+".ecaros", "createDisplay) "+ String.format("MaxCaptureSize=%s (%d,%d)", maxCaptureSize.toString(),requestedWidth, requestedHeight));

		// The display is square on the longer requested side, so either orientation fits. Example:
		// 1280x720 gives 1280x1280.
		int sz = (requestedWidth>requestedHeight ? requestedWidth : requestedHeight);
		super.setupVirtualDisplay("primary", sz, sz, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
        // The surface size keeps the requested dimensions and later serves as the crop size in
        // buildFrameInfo.
        surfaceWidth = requestedWidth;
        surfaceHeight = requestedHeight;


        presentation = new MirrorPresentation(context, virtualDisplay.getDisplay(), projection);
        presentation.show();
    }

    private void updateCapture(ScreenInfo screenInfo) {
        super.setScreenInfo(screenInfo);
        maxCaptureSize = computeCaptureSize(requestedWidth, requestedHeight,screenInfo);

        renderPending(0);
    }

    private void updateFrameInfo(DisplayState info) {
        // The state is kept so a later screen-info update can rebuild the region with it.
        pendingInfo = info;
        renderPending(1);
    }

    private Dimension computeCaptureSize(int width, int height, ScreenInfo screenInfo ) {


        Size sz =  screenInfo.getSize();
        int h = sz.getHeight();
        int w = sz.getWidth();

        // Fits the requested box to the screen's long-to-short ratio, with the long side across,
        // using truncating integer math. Example: 1000x1000 against a 1080x2400 screen: 1000·1080
        // < 1000·2400, so height becomes 1000·1080/2400 = 450, giving 1000x450.
        if (width * w < height * h) {
            height = width * w / h;
        } else {
            width = height * h / w;
        }
        
        return new Dimension(width, height);
    }

    /**
     * In portrait the crop's sides are swapped, and the rect is centred in the virtual display's
     * width and height fields. Example: display 1280x1280, crop 1280x720, portrait gives 720x1280
     * at x 280, y 0.
     */
    private Rect computeViewport(Dimension cropSize, Dimension canvasSize, int orientation) {
        int viewportWidth, viewportHeight;


        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            viewportWidth = cropSize.getHeight();
            viewportHeight = cropSize.getWidth();
        } else {
            viewportWidth = cropSize.getWidth();
            viewportHeight = cropSize.getHeight();
        }

        int x = (width - viewportWidth) / 2;
        int y = (height - viewportHeight) / 2;

        Rect viewport = new Rect(0, 0, viewportWidth, viewportHeight);
        viewport.offset(x, y);

        return viewport;
    }

    private MirrorWindow buildFrameInfo(Dimension base, ScreenInfo screenInfo, DisplayState info) {
        MirrorWindow region = new MirrorWindow();


        region.setScreenInfo(screenInfo);
        region.setSource(info);

        Rect dest = info.getCanvasRect();
        // This fallback reads the renderer's viewport field, because the local of the same name is
        // declared only on the next line; the field must already be set.
        if(dest == null) dest = new Rect(0,0,viewport.width(), viewport.height());

        Dimension srSize = new Dimension(surfaceWidth, surfaceHeight);
        Rect viewport = computeViewport(srSize, new Dimension(dest), region.getScreenInfo().getOrientation());

        Rect crop = info.getCropRect(region.getScreenInfo().getOrientation());
        // With no crop stored for this orientation, the whole computed viewport is captured.
        if (crop==null) crop = new Rect(viewport);


        /*
         * crop == 캡쳐하는 영역 및 위치정보 이며 좌표계는 화면의 x, y값과 width, height로 이루어진 2차원 좌표계다.
         * dest == 렌더링할 위치 , 프레젠테이션된 화면내에서 위치를 말한다.
         */

        region.setViewport(viewport);
        region.setDestRect(dest);
        region.setCropRect(crop);

        // A frozen state gets appearance effect 2; otherwise the MirrorWindow default applies.
        if (info.isFrozen()) {
            region.setAppearanceEffect(2);
        }
        region.update();
        return region;
    }

    private void renderPending(int effect) {
        renderFrame(effect, screenInfo, pendingInfo);
    }

    private void renderFrame(int effect, ScreenInfo sInfo, DisplayState state) {
        // Nothing is rendered until a screen info is set.
        if(sInfo==null ) return;

        // States without a canvas leave the current region unchanged.
        if (state != null && state.hasCanvas()) {
            MirrorWindow region = buildFrameInfo(maxCaptureSize, sInfo, state);

            region.applyCrop();     // crop 영역 바로 적용
            setRegion(region);



            FrameListener l = getFrameListener();
            if (l != null) {

                try {

                    // The active fields are updated only if the listener returns normally; an
                    // exception keeps the previous values, and a missing listener clears them.
                    l.onFrameReady(state.getId(), region);

                    this.activeInfo = state;
                    this.activeScreenInfo = sInfo;
                    this.activeSize = maxCaptureSize;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else {
                this.activeSize = null;
                this.activeScreenInfo = null;
                this.activeInfo = null;

            }
        }
    }
}
