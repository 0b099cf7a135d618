/*
 * Forces the screen orientation from two inputs: the code AppOrientationList reports for the
 * window in front, and a user value set through setUserOrientation. Each change posts message 0 to
 * ControlHandler, whose applyOrientation passes the user value to the RotationLock and, when the
 * front app's code is 2, adds a zero-size overlay window carrying that value as its
 * screenOrientation. start must run before the lock has any effect, because it creates the
 * RotationLock and the screen receiver; stop posts a reset that removes the overlay and releases
 * the app list, lock and receiver.
 */
package com.dornero.uvs.core.control.rotation;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.dornero.uvs.core.accessibility.AccessRecord;
import com.dornero.uvs.core.composition.ExtraInfo;
import com.dornero.uvs.core.composition.WindowInfo;
import com.dornero.uvs.core.composition.RotationEventListener;
import com.dornero.uvs.core.utils.AndroidVersions;

public class OrientationController implements RotationEventListener {

	private Context context;
	private OrientationSettingReceiver settingReceiver = null;
	private AppOrientationList appList = null;
	private RotationLock rotationLock = null;
	private KeyguardManager keyguardManager = null;
	private ControlHandler handler = null;
	private OrientationListener listener = null;

	/**
	 * The synchronized accessors let these two be set from any thread while applyOrientation reads
	 * them on the handler's thread.
	 */
	private int topPackageOrientation = -1;
	private int userOrientation = -1;
	private View overlayView = null;
	private boolean useRemoteRotation = true;
	/**
	 * While true, app changes still update the stored code but post no apply; only
	 * setOrientationLock sets it.
	 */
	private boolean lockedByUser = false;

	public interface OrientationListener {
		// app orientation reported
		public void onAppOrientationChanged(String packageName, String className);

		// orientation applied.
		public void onOrientationApplied(int userValue, int appValue, int finalValue);

		// lock state changed
		public void onLockStateChanged(boolean locked);
	}

	public OrientationController(Context context, OrientationListener listener) {
		SystemClock.currentThreadTimeMillis();
		this.context = context;

		this.keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

		this.listener = listener;
		// ControlHandler binds to the looper of the thread that builds the controller, so that
		// thread needs a Looper and applyOrientation runs on it.
		this.handler = new ControlHandler(this);
		this.appList = new AppOrientationList(context);
		this.appList.startScan();

		// system orientation settings are changed directly
		useRemoteRotation = false;
	}

	@Override
	public void onRotationEvent(ExtraInfo extraInfo, AccessRecord accessRecord) {
		// Only the first window in the list is used, and its title serves as the activity class
		// name for the lookup.
		WindowInfo windowInfo = extraInfo.getWindowList().getWindowInfo(0);

		String packageName = windowInfo.getPackageName();
		String className = windowInfo.getTitle();

		if (this.appList == null) {
			Log.d("eng-org-ctrl", "mAppList NULL");
			return;
		}

		int appValue = this.appList.getOrientation(packageName, className);
		setTopPackageValue(appValue);

		if (lockedByUser == false) {
			postApply();
		}

		// The listener hears only about apps whose code is 3, whether or not an apply was posted.
		if (appValue == 3) {
			listener.onAppOrientationChanged(packageName, className);
		}
	}

	private void postApply() {
		// Dropping pending applies first collapses a burst of events into one apply that reads the
		// latest values.
		handler.removeMessages(0);
		handler.sendEmptyMessage(0);
	}

	private void postReset() {
		// Applies queued before the reset are dropped so none of them re-adds the overlay after
		// it.
		handler.removeMessages(0);
		handler.sendEmptyMessage(1);
	}

	public void setUserOrientation(int userValue) {
		// Values 1 and 2 count as locked, while 0 or -1 unlock; the listener hears of an unlock
		// before the apply is posted and of a lock after it.
		boolean locked = (userValue == 2 || userValue == 1);

		if (locked == false)
			listener.onLockStateChanged(locked); // preceding the event.

		setUserValue(userValue);

		this.postApply();

		if (locked)
			listener.onLockStateChanged(locked); // continued the event.
	}

	private void applyOrientation() {
		int user_value = getUserValue();
		int top_package_value = getTopPackageValue();

		// When screen is locked, remove overlay view
		if (keyguardManager.inKeyguardRestrictedInputMode()) {
			log("Screen lock!! setOrientationLock fail");
			// The overlay is removed but the rotation lock keeps its last value; the screen
			// receiver posts a new apply once the user is present.
			resetOrientation();
			return;
		}

		WindowManager winManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams layout = new WindowManager.LayoutParams(0, 0,
			AndroidVersions.selectTargetValue(WindowManager.LayoutParams.TYPE_TOAST),
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

		layout.gravity = Gravity.TOP;
		// The overlay carries the user value, not the app code; the app code only decides whether
		// the overlay exists.
		layout.screenOrientation = user_value;

		// Any old overlay is removed first, so after this block overlayView is null and a fresh
		// view is added when the app code is 2.
		if (overlayView != null) {
			winManager.updateViewLayout(overlayView, layout);
			winManager.removeViewImmediate(overlayView);

			overlayView = null;
		}

		// The user value reaches the lock on every apply; for example -1 with SettingsRotationLock
		// turns the accelerometer back on.
		applyLock(user_value);

		if (top_package_value == 2) {
			if (overlayView == null) {
				overlayView = new View(context);
				winManager.addView(overlayView, layout);
			} else {
				winManager.updateViewLayout(overlayView, layout);
			}
		}

		log("user_value = " + user_value + " top_package_value = " + top_package_value);

		listener.onOrientationApplied(userOrientation, topPackageOrientation, user_value);

	}

	private void resetOrientation() {

		WindowManager winManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams layout = new WindowManager.LayoutParams(0, 0,
			AndroidVersions.selectTargetValue(WindowManager.LayoutParams.TYPE_TOAST),
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

		layout.gravity = Gravity.TOP;
		layout.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

		if (overlayView != null) {
			winManager.updateViewLayout(overlayView, layout);

			winManager.removeView(overlayView);

			overlayView = null;
		}
	}

	private void applyLock(int applyOrientValue) {
		if (rotationLock != null) {
			rotationLock.setLock(applyOrientValue);
		}
	}

	public void setOrientationLock(int userValue, boolean isOverlay) {
		if (rotationLock != null) {
			// Unlike applyLock, this also records whether the lock came from the overlay, which
			// then stops onRotationEvent from posting applies; before start it does nothing.
			rotationLock.setLock(userValue);
			this.lockedByUser = isOverlay;
		}
	}

	private synchronized void setUserValue(int userValue) {
		this.userOrientation = userValue;
	}

	private synchronized int getUserValue() {
		return this.userOrientation;
	}

	private synchronized void setTopPackageValue(int value) {
		topPackageOrientation = value;
	}

	private synchronized int getTopPackageValue() {
		return topPackageOrientation;
	}

	/*
	 * Broadcast reciever
	 */
	public class OrientationSettingReceiver extends BroadcastReceiver {

		private void register() {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_USER_PRESENT);
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			intentFilter.addAction(Intent.ACTION_SCREEN_ON);
			intentFilter.addAction(Intent.ACTION_SHUTDOWN);
			context.registerReceiver(this, intentFilter);

		}

		public void unregister() {
			context.unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Screen-on and user-present both re-post an apply, since applyOrientation gives up
			// while the keyguard is up; screen-off and shutdown only log.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				log("ACTION_USER_PRESENT ACTION_SCREEN_ON");
				postApply();
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				log("ACTION_USER_PRESENT ACTION_SCREEN_OFF");
			} else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
				log("ACTION_USER_PRESENT ACTION_USER_PRESENT");
				postApply();
			} else if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
				log("ACTION_USER_PRESENT ACTION_SHUTDOWN");
			}

		}

	}

	/*
	 * control handler
	 */
	private static class ControlHandler extends Handler {
		OrientationController controller;

		ControlHandler(OrientationController controller) {
			this.controller = controller;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				controller.applyOrientation();
				break;

			case 1:
				controller.resetOrientation();
				break;
			}
			super.handleMessage(msg);
		}
	}

	public void start() {
		if (rotationLock == null) {
			/*
			 * Rotation lock provided by the remote service
			 */
			if (useRemoteRotation) {
				// useRemoteRotation is false after the constructor, so the else branch runs and
				// SettingsRotationLock is used.
				rotationLock = new RemoteRotationLock(context);
			} else {
				/*
				 * Set system settings directly 
				 */
				rotationLock = new SettingsRotationLock(context);
			}
			rotationLock.initialize();
		}

		if (settingReceiver == null) {
			settingReceiver = new OrientationSettingReceiver();
			settingReceiver.register();
		}
	}

	public void stop() {
		// The reset is queued, so the overlay is removed on the handler thread after this method
		// returns; with appList null, later rotation events return early.
		postReset();

		if (appList != null) {
			appList.release();
			appList = null;
		}

		if (rotationLock != null) {
			rotationLock.release();
			rotationLock = null;
		}

		if (settingReceiver != null) {
			settingReceiver.unregister();
			settingReceiver = null;
		}
	}

	// debug logging is disabled
	private void log(String msg) {
	}

}
