/*
 * Shows a tiny overlay window through PopupFixView and blinks it by flipping its alpha from a
 * Handler bound to the constructing thread's Looper. show() stores the listener and sets the
 * visible flag, and on Jelly Bean MR2 or later it also opens the window. dismiss() clears the
 * flag, drops queued blink messages and hides the window. startBlink() and refreshBlink() only
 * queue messages while visible, and each handler step rechecks the flag, so dismiss() ends any
 * running chain.
 */
package com.dornero.uvs.core;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dornero.uvs.core.ui.PopupFixView;

public class HelpPopupController implements PopupFixView.VisibilityListener {

	public static interface HelpPopupListener {
		public void onVisibilityChanged(boolean visible);
	}

	private PopupFixView popup= null;
	private boolean visible= false;
	private HelpPopupListener listener;
	private Context context;

	public HelpPopupController(Context context) {
		this.context= context;
	}
	
	@Override
	public void onTouchStateChanged(boolean touch) {
		// After dismiss() the listener is null, so late touch events are dropped.
		if( listener!=null ) listener.onVisibilityChanged(touch);
	}
	
	public void show(HelpPopupListener listener) {
		this.listener= listener;
		visible= true;
		
		if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2 ) {

			popup= PopupFixView.create(context, this);
			// The window covers a 2x2 pixel rect at the top-left corner.
			Rect r= new Rect(0, 0, 2, 2);
			popup.setRect(r);
			popup.setWindowVisible(true);
		}
	}
	
	public void dismiss() {
		visible= false;
		listener= null;
		blinkHandler.removeCallbacksAndMessages(null);
		if( popup!=null ) {
			popup.setWindowVisible(false); 
			popup= null;
		}
	}

	
	////
	
	private final int MSG_HIDE=0;
	private final int MSG_SHOW=1;
	private final int MSG_BLINK=2;
	
	public void startBlink(){
		if( !visible ) return;
		
		blinkHandler.removeMessages(MSG_HIDE);
		blinkHandler.removeMessages(MSG_SHOW);
		blinkHandler.sendEmptyMessage(MSG_HIDE);
	}
	
	public void refreshBlink(boolean fromUserEvent) {
		if( !visible ) return;
		
		blinkHandler.removeMessages(MSG_BLINK);
		blinkHandler.sendEmptyMessage(MSG_BLINK);
	}
	
	boolean alphaToggle=false;
	private void toggleAlpha(boolean visible) {
		if( !this.visible ) return;


		if( popup!=null ) {
			popup.setAlpha( alphaToggle ? 0.5f : 1.0f); 
			alphaToggle=!alphaToggle;
		}else {
			Log.e("UVSHelpPopup", "window is null");
		}

		
	}
	
	Handler blinkHandler= new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if( msg.what==MSG_HIDE ) {
				if( visible ) {
					toggleAlpha(false);
					// Starts a short burst: one flip here, then MSG_SHOW with arg1 counting 2, 1,
					// 0 at 100 ms steps. The burst has three flips in all, because arg1 0 stops
					// the chain.
					msg= obtainMessage( MSG_SHOW, 2,0);
					sendMessageDelayed(msg, 100);
				}
			} else if( msg.what==MSG_SHOW ) {
				if( visible && msg.arg1>0) {
					toggleAlpha(false);
					msg= obtainMessage( MSG_SHOW, msg.arg1-1,0);
					sendMessageDelayed(msg, 100);
				}
					
			} else if( msg.what==MSG_BLINK ) {
				if( visible ) {
					toggleAlpha(true);
					sendEmptyMessageDelayed( MSG_BLINK, 300);		
				}
			}
		};
	};
}
