/*
 * Background thread that calls a listener when a set number of milliseconds passes without a
 * reset. startCheck and resetCheck queue 0, which arms or restarts the wait, and stopCheck queues
 * 1, which disarms it. The run loop polls the queue with the current wait, and an empty poll
 * counts as expiry. Call setListener and setTimeout before starting a check, launch to start the
 * thread, and shutdown to interrupt and join it.
 */
package com.dornero.uvs.core.connection;

import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TimeoutChecker extends Thread {
	private static final String TAG = "TimeoutChecker";
	static public interface TimeoutListener {
		public void onTimeout(int id, String name);
	}
	
	int checkId;
	BlockingQueue<Integer> eventQueue;
	TimeoutListener listener;
	
	int timeout;
	String name;

	public TimeoutChecker(int id, String name) {
		this.eventQueue = new LinkedBlockingQueue<Integer>();
		this.timeout = 0;
		this.checkId = id;
		this.name = name;
	}
	
	public void setListener(TimeoutListener listener) {
		this.listener = listener;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void startCheck() {
		boolean offer = eventQueue.offer(0);
		if (!offer) {
			Log.e(TAG, "startCheck fails..");
		}
	}

	public void resetCheck() {
		boolean offer = eventQueue.offer(0);
		if (!offer) {
			Log.e(TAG, "resetCheck fails..");
		}
	}

	public void stopCheck() {
		boolean offer = eventQueue.offer(1);
		if (!offer) {
			Log.e(TAG, "stopCheck fails..");
		}
	}

	public void launch() {
		start();
	}
	
	public void shutdown() {
		interrupt();
		try {
			join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		Log.d(TAG, "TimeoutChecker("+name+":"+checkId+") was started");
		// Starts disarmed; a wait of Integer.MAX_VALUE milliseconds acts as an indefinite wait.
		int timeout = Integer.MAX_VALUE;
		while (!interrupted()) {
			try {
				// Example: after setTimeout(3000) and startCheck, a resetCheck 2000 ms later
				// starts a new 3000 ms window, so onTimeout fires 5000 ms after the start unless
				// another event arrives.
				Integer v = eventQueue.poll(timeout, TimeUnit.MILLISECONDS);
				if (v == null) {
					// listener is used without a null check, so it must be set before any armed
					// wait can expire.
					listener.onTimeout(this.checkId, name);
					// 타임아웃 후에는 다음 시작 요청까지 대기한다.
					timeout = Integer.MAX_VALUE;
				} else if (v == 0) {
					// The configured value is read when the start or reset arrives, so a new
					// setTimeout applies from the next one; a value of 0 expires on the next poll
					// if the queue is empty.
					timeout = this.timeout;
				} else if (v == 1) {
					timeout = Integer.MAX_VALUE;
				} else {
					Log.e(TAG, "WHAT????????");
				}
			} catch (InterruptedException e) {
				Log.d(TAG, "TimeoutChecker("+name+":"+checkId+") was interrupted");
				break;
			}
		}
		Log.d(TAG, "TimeoutChecker("+name+":"+checkId+") was ended");
	}
}
