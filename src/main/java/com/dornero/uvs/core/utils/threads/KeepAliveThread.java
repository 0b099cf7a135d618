package com.dornero.uvs.core.utils.threads;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.dornero.uvs.core.utils.Latch;

/**
 * Handler thread that keeps itself alive by rescheduling a heartbeat message.
 */
public class KeepAliveThread extends HandlerThread implements Handler.Callback {

	private Handler handler;
	private Latch helper = new Latch();
	private String tag;
	private String packageName;
	private int pid;
	private String threadName;

	public KeepAliveThread(Context context, String threadName) {
		//Thread initialization
		super(threadName);
		
		//Store some information for debugging
		this.packageName = context.getPackageName();
		this.threadName = threadName;
		this.pid = Process.myPid();
		
		//Tag depends on whether this runs inside the service package
		if (this.packageName.startsWith("com.dornero.uvsservice")) {
			this.tag = "SVC";
		} else {
			this.tag = "APP";
		}
	}
	
	@Override
	protected void onLooperPrepared() {
		super.onLooperPrepared();
		
		handler = new Handler(this);
		// Released only after handler is set, so anything that waits on this latch can then use
		// the handler.
		helper.countDown();
	}

	private void sendDelayedHeartbeat(long delay) {
		// handler stays null until the looper is prepared, so this must not run before then.
		handler.sendMessageDelayed(handler.obtainMessage(MessageType_Heartbeat), delay);
	}
	
	public void onStart() {
	}

	/**
	 * Schedules the next heartbeat.
	 */
	public void heartbeat() {
        //Send it again in 10 sec
        this.sendDelayedHeartbeat(10000);
	}
	
	public void onStop() {
	}

	private static final int MessageType_Heartbeat = 0;
	private static final int MessageType_Quit = 1;

	@Override
	public boolean handleMessage(Message message) {
		
		switch (message.what) {
			case MessageType_Heartbeat:
				// Each heartbeat schedules the next one 10 s later, so one message keeps the chain
				// going until quit.
				this.heartbeat();
				break;
				
			case MessageType_Quit:
				this.quit();
				break;
		}
		
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}
}
