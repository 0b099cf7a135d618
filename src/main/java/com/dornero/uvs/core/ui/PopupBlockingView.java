/*
 * Keeps a translucent overlay window description in step with a screen rectangle, alongside a few
 * plain flags. Construction builds a BlockingWindow whose WindowManager.LayoutParams make a
 * non-focusable, non-touchable overlay anchored at the top-left. setRect then copies one rectangle
 * into both the window's position and size and the view's own rect. HoleWindow is a separate view
 * that clears its whole area to transparent each time it draws.
 */
package com.dornero.uvs.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dornero.uvs.core.utils.DeviceUtil;

public class PopupBlockingView extends FrameLayout {
	
	/**
	 * Built by initWindow in the constructor, so getWnd returns a non-null window for any
	 * constructed view.
	 */
	private BlockingWindow window = null;

	/**
	 * Holds the last rectangle given to setRect; getRect hands out this same instance, so a caller
	 * that edits it changes the stored value.
	 */
	Rect rect = new Rect();
	boolean blocking = false;
	boolean check = false;
	int id = 0;
	
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) { }
	};

	public PopupBlockingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The window's params exist before setRect can be called.
		initWindow();
	}
	
	BlockingWindow getWnd() { return window; }
	
	// Multilevel Android headache
	private void initWindow() {
		this.window = new BlockingWindow(this);

		// On Android O and later getOverlayType swaps the requested type for
		// TYPE_APPLICATION_OVERLAY; earlier versions keep TYPE_SYSTEM_OVERLAY.
		this.window.setType(DeviceUtil.getOverlayType(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY));
		this.window.setFormat(PixelFormat.TRANSLUCENT);

		// NOT_TOUCHABLE lets touches fall through to whatever lies below, NOT_FOCUSABLE leaves key
		// input with other windows, and LAYOUT_IN_SCREEN with LAYOUT_NO_LIMITS lets x and y be
		// screen coordinates that may reach past the edges.
		this.window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE 
	   | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
	   | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
	   | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
	   | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);		
		// With top-left gravity, params.x and params.y are offsets from the screen's top-left
		// corner, so setRect's left and top map straight to a screen position.
		this.window.setGravity(Gravity.LEFT|Gravity.TOP);
	}

	
	/**
	 * For example Rect(100, 200, 400, 300) gives position (100, 200) and size 300 x 100.
	 */
	public void setRect(Rect r) {
		this.window.setPosition(r.left, r.top);
		this.window.setSize(r.width(), r.height());
		// The values are copied, so later edits to the caller's Rect do not reach this view.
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
	
	@Override
	public void setId(int id) {
		this.id = id;
	}
	
	@Override
	public int getId() {
		return this.id;
	}
	
	public static class HoleWindow extends View {
		Paint paint = new Paint();

		public HoleWindow(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			initPaint();
		}

		public HoleWindow(Context context, AttributeSet attrs) {
			super(context, attrs);
			initPaint();
		}

		private void initPaint() {
			// CLEAR sets every covered pixel to fully transparent whatever the paint's colour, so
			// drawing punches a hole in the layer beneath.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawRect(new Rect(0, 0, this.getWidth(), this.getHeight()), paint);
		}
	}	

	public class BlockingWindow {
		private View view = null;
		private boolean shown = false;
		private WindowManager windowManager = null;
		private WindowManager.LayoutParams params = null;


		public BlockingWindow(View v) {
			this.view = v;
			// The window manager comes from the view's own context.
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
	}
}
