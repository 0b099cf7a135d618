package com.dornero.uvs.core.am.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that tells one listener each time a layout pass has finished.
 */
public class RelativeLayoutWrapper extends RelativeLayout {

	public interface LayoutListener {
		void onLayoutDone(RelativeLayoutWrapper layout);
	}
	
	private LayoutListener layoutListener;
	
	/**
	 * Only one listener is kept. A new call replaces the previous one, and null stops the
	 * notifications.
	 */
	public void setLayoutListener(LayoutListener listener) {
		this.layoutListener = listener;
	}
	
	public RelativeLayoutWrapper(Context context) {
		super(context);
	}
	
	public RelativeLayoutWrapper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public RelativeLayoutWrapper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The listener runs after the children have been placed. If no listener is set, nothing is
		// called; if the listener throws, the exception is printed and layout still completes.
		if (layoutListener == null) {
			return;
		}
		try {
			layoutListener.onLayoutDone(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
