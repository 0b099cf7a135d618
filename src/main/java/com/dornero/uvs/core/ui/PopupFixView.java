/*
 * Shows itself as an overlay window and reports touches on it to a listener. create inflates the
 * layout and attaches a VisibilityListener; the constructor builds a FixWindow whose params
 * describe a translucent, focus-less overlay at the top-left. setRect fills in position and size,
 * setWindowVisible adds or removes the view through the WindowManager, and setAlpha sets the
 * window alpha and pushes it only while attached. setRect should come before
 * setWindowVisible(true), because addView takes the params as they stand at that moment and
 * setRect itself never pushes changes.
 */
package com.dornero.uvs.core.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dornero.uvs.core.UIConstants;
import com.dornero.uvs.core.utils.DeviceUtil;

public class PopupFixView extends FrameLayout {
	private FixWindow window = null;

	Rect rect = new Rect();
	boolean blocking = false;
	boolean check = false;
	
	
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
		}

	};

	public static PopupFixView create(Context context, VisibilityListener l) {
		// Inflating with a null root means the layout's root element must be a PopupFixView, or
		// the cast throws ClassCastException.
		LayoutInflater inflate = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 

		PopupFixView v = (PopupFixView)inflate.inflate(UIConstants.Codes.BasicCodes.popupFixViewLayout, null);
		v.setListener(l);

		return v; 
	}

	public PopupFixView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The window exists as soon as inflation creates the view, before create sets the
		// listener.
		this.initWindow();
	}
	VisibilityListener listener;

	void setListener(VisibilityListener l) {
		this.listener = l;
	}

	
	// Multilevel Android headache
	private void initWindow() {
		this.window = new FixWindow(this);

		// On O and later this becomes TYPE_APPLICATION_OVERLAY; before O TYPE_SYSTEM_ERROR is
		// used.
		this.window.setType(DeviceUtil.getOverlayType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR));
		this.window.setFormat(PixelFormat.TRANSLUCENT);

		// Without NOT_TOUCHABLE the window receives touches inside its bounds; NOT_TOUCH_MODAL
		// passes touches outside it to windows behind, and WATCH_OUTSIDE_TOUCH still reports those
		// as ACTION_OUTSIDE.
		this.window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);		

		this.window.setGravity(Gravity.LEFT|Gravity.TOP);

	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (listener != null) {
			// Called for every event, moves included: true for a nonzero device id, false for
			// device id 0.
			listener.onTouchStateChanged(e.getDeviceId() != 0);
		}

		// Normal click and touch handling still runs after the listener.
		return super.onTouchEvent(e);
	}

	public void setRect(Rect r) {

		// Only the params change; an attached window keeps its old bounds until updateLayout runs,
		// which here happens through setAlpha.
		this.window.setPosition(r.left, r.top);
		this.window.setSize(r.width(), r.height());
		this.rect.set(r);
	}

	public Rect getRect() {
		return this.rect;
	}

	public void setBlocking(boolean b) {
		this.blocking = b;
	}
	
	public boolean getBlocking() {
		return this.blocking;
	}

	public void setCheck(boolean b) {
		this.check = b;
	}
	
	public boolean getCheck() {
		return this.check;
	}

	public void setWindowVisible(boolean b) {

		// Repeated calls with the same value do nothing, since FixWindow compares against its
		// attached flag.
		this.window.setAttached(b);

	}

	@Override
	public void setAlpha(float alpha) {

		// super.setAlpha is not called, so the view's own alpha is untouched and the value applies
		// to the whole window; while detached it is stored and used at the next addView.
		this.window.setAlpha2(alpha);
		this.window.updateLayout();
		
	}

	public static interface VisibilityListener {
		void onTouchStateChanged(boolean true_or_false);
	}

	public class FixWindow {
		private View view = null;
		private boolean attached = false;
		private WindowManager windowManager = null;
		private WindowManager.LayoutParams params = null;

		public FixWindow(View v) {

			this.view = v;
			this.windowManager = (WindowManager) this.view.getContext().getSystemService(Context.WINDOW_SERVICE);

			this.params = new WindowManager.LayoutParams();

		}

		public void setType(int type) {
			this.params.type = type;
		}

		public void setFormat(int format) {
			this.params.format = format;
		}

		public void setFlags(int flags) {
			this.params.flags = flags;
		}

		public void setGravity(int gravity) {
			this.params.gravity = gravity;
		}

		public void setPosition(int x, int y) { 
			this.params.x = x;
			this.params.y = y;
		}

		public void setSize(int w, int h) {
			this.params.width = w;
			this.params.height = h;
		}

		public void setAlpha2(float alpha) {

			this.params.alpha = alpha;
			
		}

		public void updateLayout() {

			// updateViewLayout throws IllegalArgumentException for a view that was never added, so
			// the push is skipped until the window is attached.
			if (this.attached) {
				this.windowManager.updateViewLayout(this.view, this.params);
			}
			
		}
		
		public void setAttached(boolean b) {

			if (b != attached) {
				if (b) {

					this.windowManager.addView(this.view, this.params);

				} else {
					this.windowManager.removeView(this.view);
				}
				// Set only after the WindowManager call returns, so if addView throws the flag
				// stays false and a later call can try again.
				this.attached = b;
			}
		}
	}
}
