/*
 * Keeps a 1 by 1 pixel, non-focusable, translucent overlay window at the top-left corner and flips
 * its alpha between 1 and 0 every 300 ms while the service runs. onCreate adds the window and
 * posts the first message 1000, and blinkHandler reposts it after each flip. onDestroy ends the
 * cycle by clearing serviceRunning and removing the view.
 */
package com.dornero.uvs.core.mediashare.vd.avc;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.dornero.uvs.carlink.R;
import com.dornero.uvs.core.utils.DeviceUtil;

public class VideoEncoderAvcIdleService extends Service {
	private WindowManager windowManager;
	private View overlayView;
	private boolean overlayAttached = false;
	private WindowManager.LayoutParams layoutParams;
	private boolean serviceRunning = false;
	private final int blinkIntervalMs = 300;
	private final int offsetX = 0;
	private final int offsetY = 0;
	private final int gravityFlag = 1;
	private final int sizeFlag = 1;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		overlayView = inflater.inflate(R.layout.avc_idle_overlay, null);
		layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, DeviceUtil.getOverlayType(WindowManager.LayoutParams.TYPE_PHONE), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		layoutParams.x = 0;
		layoutParams.y = 0;
		// Width and height replace the WRAP_CONTENT passed to the constructor, which fixes the
		// window at one pixel.
		layoutParams.width = 1;
		layoutParams.height = 1;
		windowManager = ((WindowManager) getSystemService(WINDOW_SERVICE));
		windowManager.addView(overlayView, layoutParams);
		blinkHandler.sendEmptyMessageDelayed(1000, blinkIntervalMs);
		serviceRunning = true;
	}

	@Override
	public void onDestroy() {
		serviceRunning = false;
		super.onDestroy();
		if (overlayView != null) {
			windowManager.removeView(overlayView);
			overlayView = null;
		}
	}

	private boolean visibleState = true;
	/**
	 * Built without a Looper argument, so it runs on the thread that creates the service. A
	 * message still queued after onDestroy is ignored because serviceRunning is false, which also
	 * keeps setOverlayAlpha away from the removed view.
	 */
	Handler blinkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (serviceRunning) {
				switch (msg.what) {
				case 1000:
					if (visibleState) {
						visibleState = false;
						setOverlayAlpha(1.0f);
					} else {
						visibleState = true;
						setOverlayAlpha(0.0f);
					}
					blinkHandler.sendEmptyMessageDelayed(1000, blinkIntervalMs);
					break;
				}
			}
		}
	};
	
	void setOverlayAlpha(float a) {
		layoutParams.alpha = a;
		windowManager.updateViewLayout(overlayView, layoutParams);
	}
}
