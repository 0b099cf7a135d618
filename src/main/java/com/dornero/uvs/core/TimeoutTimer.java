/*
 * One-shot timeout that calls its listener on the Looper of the thread that built it. arm sets the
 * delay and cancels any pending timeout, and restart schedules it anew. cancel drops a pending
 * timeout, and dispose stops all further work.
 */
package com.dornero.uvs.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class TimeoutTimer {
	
	public static interface TimeoutListener {
		public void onTimeout();
	}

	private long timeoutMillis=0;
	private boolean armed=false;
	private boolean running=false;
	private Context context;
	private Handler handler;
	private TimeoutListener listener;
	
	public TimeoutTimer(Context context, TimeoutListener l) {
		this.context= context;
		this.listener= l;
		
		// Handler(callback) binds to the constructing thread's Looper, so the timer must be
		// created on a thread that has one.
		this.handler= new Handler(new TimeoutCallback());
		running=true;
	}
	
	public void arm(long millis) {
		if( !running ) return;
		
		handler.removeMessages(TIMEOUT_WHAT);
		armed= true;
		this.timeoutMillis=millis;
	}
	
	public void dispose() {
		running=false;
		handler.removeCallbacksAndMessages(null);
		this.listener=null;
	}
	
	
	public void restart() {
		if( !running ) return;
		
		// Nothing is scheduled until arm() has run, and each restart moves the deadline to
		// timeoutMillis from now.
		if( armed ) {
			handler.removeMessages(TIMEOUT_WHAT);
			Message m= Message.obtain(handler, TIMEOUT_WHAT);
			handler.sendMessageDelayed(m, timeoutMillis);
		}
	}
	
	public void cancel() {
		if( !running ) return;
		handler.removeMessages(TIMEOUT_WHAT);
	}
	
	private static final int TIMEOUT_WHAT=10000;
	private class TimeoutCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			if( msg.what == TIMEOUT_WHAT ) {

				if( !running ) return true; // disposed
				
				if( listener!=null ) {
					listener.onTimeout();
				}
			}
			return true;
		}
	}
	
}
