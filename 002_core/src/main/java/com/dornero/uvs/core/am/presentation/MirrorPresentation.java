/*
 * Mirrors the projected screen onto a secondary display: a SurfaceView fills the presentation, and
 * once its surface exists a MediaProjection virtual display sized to that display draws into it.
 * The virtual display is released when the surface is destroyed, so its life follows the surface.
 */
package com.dornero.uvs.core.am.presentation;

import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.dornero.uvs.core.R;

public class MirrorPresentation extends Presentation implements SurfaceHolder.Callback{

    SurfaceHolder surfaceHolder;
    SurfaceView surfaceView;
    Context context;
    MediaProjection mediaProjection;
    Display display;
    VirtualDisplay virtualDisplay;

    public MirrorPresentation(Context outerContext, Display display, MediaProjection mediaProjection) {
        super(outerContext, display);
        this.context=outerContext;
        this.display=display;
        this.mediaProjection=mediaProjection;
        // The window type is set in the constructor because it must be in place before the
        // presentation is shown.
        getWindow().setType(WindowManager.LayoutParams.TYPE_PRIVATE_PRESENTATION);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mirror_presentation);
        surfaceView = (SurfaceView) findViewById(R.id.surfaceview);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

    }
    public void startMirroring(MediaProjection mediaProjection){
        DisplayMetrics metrics = new DisplayMetrics();
        // The virtual display takes its size and density from the target display.
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        int density = metrics.densityDpi;

         // The timestamp keeps names distinct across calls; AUTO_MIRROR lets the virtual display
         // show the default display's content, drawn into this presentation's surface.
         virtualDisplay = mediaProjection.createVirtualDisplay(
                "virtualdisplay-" + System.currentTimeMillis(), width, height, density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                surfaceView.getHolder().getSurface(), null, null);


    }


    public void stopMirroring(){

        // The null check and reset make a second stop, or a stop before any start, a no-op.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        startMirroring(mediaProjection);

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopMirroring();
    }
}
