/*
 * Presentation that mirrors the screen into a SurfaceView on a given display. When the surface is
 * created, it asks the MediaProjection for an auto-mirror virtual display that renders into the
 * surface. The virtual display is sized from that display's metrics. It is released when the
 * surface is destroyed.
 */
package com.dornero.uvs.core.overlay.presentation;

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

import com.dornero.uvs.carlink.R;

public class MirrorPresentation extends Presentation implements SurfaceHolder.Callback {
	Context context;
	Display display;
	SurfaceView surfaceView;
	SurfaceHolder holder;
	VirtualDisplay virtualDisplay;
	MediaProjection projection;

	public MirrorPresentation(Context outerContext, Display display, MediaProjection projection) {
		super(outerContext, display);
		this.context = outerContext;
		this.display = display;
		this.projection = projection;

		getWindow().setType(
				WindowManager.LayoutParams.TYPE_PRIVATE_PRESENTATION);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.presentation_primary_mirror);
		surfaceView = findViewById(R.id.surfaceView);
		holder  = surfaceView.getHolder();
		holder.addCallback(this);
	}

	public void startMirroring(MediaProjection p) {
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int w = metrics.widthPixels;
		int h = metrics.heightPixels;
		int density = metrics.densityDpi;
		// The timestamp suffix gives each virtual display its own name. No callback or handler is
		// passed, so the display renders into the surface until it is released.
		virtualDisplay = p.createVirtualDisplay(
				"virtualdisplay-" + System.currentTimeMillis(),
				w, h, density, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
				surfaceView.getHolder().getSurface(), null, null);
	}

	public void stopMirroring() {
		if (virtualDisplay != null) {
			virtualDisplay.release();
			virtualDisplay = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startMirroring(projection);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Releasing here stops output to a surface that is going away. A later surfaceCreated
		// builds a new virtual display.
		stopMirroring();
	}
}
