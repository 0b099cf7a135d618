/*
 * Controls a panel of four hotkey image views inside a root view and hides it after inactivity.
 * The constructor sets click and touch listeners on each view, loads the installed app list, and
 * creates the hide handler on the calling thread's looper. A touch-down restarts a 5000 ms
 * timeout. On timeout, an outside touch or dismiss(), a hide message is posted, and the handler
 * makes the root invisible. release() cancels the timeout and turns off further handling.
 */
package com.dornero.uvs.core.overlay.presentation;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dornero.uvs.carlink.CarlinkManager;
import com.dornero.uvs.carlink.R;
import com.dornero.uvs.carlink.launcher.MenuItem;

import java.util.List;

public class HotkeyPanel implements View.OnClickListener, View.OnTouchListener {

	private List<MenuItem> hotkeys;
	private boolean ready = false;

	/**
	 * hotkeyViews[i] holds the view with id hotkey<i>, for i from 0 to 3.
	 */
	private ImageView[] hotkeyViews = new ImageView[4];
	private int[] hotkeyStates = new int[4];

	private View root;

	public HotkeyPanel(View root) {
		this.root = root;
		hotkeyViews[0] = root.findViewById(R.id.hotkey0);
		hotkeyViews[1] = root.findViewById(R.id.hotkey1);
		hotkeyViews[2] = root.findViewById(R.id.hotkey2);
		hotkeyViews[3] = root.findViewById(R.id.hotkey3);

		for (int i = 0; i < 4; i++) {
			hotkeyViews[i].setOnClickListener(this);
			hotkeyViews[i].setOnTouchListener(this);
		}

		hotkeys = CarlinkManager.getInstance().getInstalledApps();
		hideHandler = new HideHandler(Looper.myLooper());
		ready = true;
	}

	public boolean isVisible() {
		return root.getVisibility() == View.VISIBLE;
	}

	/**
	 * Tests against the root's global visible rectangle, so x and y must be in those coordinates.
	 * An invisible panel never contains a point.
	 */
	public boolean containsPoint(int x, int y) {
		if (root.getVisibility() != View.VISIBLE) {
			return false;
		}

		Rect rc = new Rect();
		root.getGlobalVisibleRect(rc);
		return rc.contains(x, y);
	}

	public void dismiss() {
		if (!ready) {
			return;
		}
		hide(HIDE_CODE_DISMISS_BY_USER);
	}

	private HideHandler hideHandler;
	private static final int HIDE_CODE_HOTKEY_BY_TIMEOUT = 0;
	private static final int HIDE_CODE_DISMISS_BY_USER = 1;
	private static final int HIDE_CODE_HIDE = 2;
	private static final int HIDE_CODE_HOTKEY_BY_TOUCH_DOWN = 3;
	private static final int HIDE_CODE_BG_TOUCH = 4;
	private static final int HIDE_CODE_BG_TOUCH_EXPIRED = 5;

	private void hide(int hideCode) {
		cancelScheduledHide();
		// Cancels the pending timeout, then posts HIDE_CODE_HIDE so that the handler's looper
		// thread sets the root invisible.
		hideHandler.sendEmptyMessage(HIDE_CODE_HIDE);
	}

	public void release() {
		ready = false;
		// Only the timeout message is cancelled. An HIDE_CODE_HIDE message that is already posted
		// still runs and hides the root.
		cancelScheduledHide();

		hotkeys = null;
	}

	private void cancelScheduledHide() {
		hideHandler.removeMessages(HIDE_CODE_HOTKEY_BY_TIMEOUT);
	}

	private void scheduleHide() {
		if (!ready) {
			return;
		}

		hideHandler.removeMessages(HIDE_CODE_HOTKEY_BY_TIMEOUT);
		hideHandler.sendEmptyMessageDelayed(HIDE_CODE_HOTKEY_BY_TIMEOUT, 5000);
	}

	public class HideHandler extends Handler {
		public HideHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// A timeout goes through hide(), which turns it into an HIDE_CODE_HIDE message
				// handled below.
				case HIDE_CODE_HOTKEY_BY_TIMEOUT:
					hide(HIDE_CODE_BG_TOUCH_EXPIRED);
					break;
				case HIDE_CODE_DISMISS_BY_USER:
					break;
				case HIDE_CODE_HIDE:
					root.setVisibility(View.INVISIBLE);
					break;
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!ready) {
			return false;
		}

		int action = event.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				scheduleHide();
				break;

			case MotionEvent.ACTION_UP:
				break;

			case MotionEvent.ACTION_MOVE:
				break;

			case MotionEvent.ACTION_OUTSIDE:
				hide(HIDE_CODE_HOTKEY_BY_TOUCH_DOWN);
				break;

			case MotionEvent.ACTION_CANCEL:
				break;

			default:
				break;
		}

		// Returning false leaves the touch unconsumed, so the click listener still fires.
		return false;
	}


	@Override
	public void onClick(View v) {
		if (!ready) {
			return;
		}

		int id = v.getId();
		switch (id) {
			case R.id.hotkey0:
				onHotkeyPressed(0);
				break;

			case R.id.hotkey1:
				onHotkeyPressed(1);
				break;

			case R.id.hotkey2:
				onHotkeyPressed(2);
				break;

			case R.id.hotkey3:
				onHotkeyPressed(3);
				break;

			default:
				break;
		}
	}

	private void onHotkeyPressed(int index) {
		if (!ready) {
			return;
		}
	}
}
