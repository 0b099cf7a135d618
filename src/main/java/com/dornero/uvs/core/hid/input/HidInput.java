/*
 * Bridges touch and back-key input to a HID device on a DisplayTarget. configure picks the mouse
 * or touch builder and sends an initialization message carrying that builder's descriptor. The
 * device's reply comes back through onBuffer, and a state of 0 for that message's sequence number
 * enables the builder. Touch events are then turned into reports and handed to the listener in
 * pooled HidBuffers: in mouse mode a TouchProcessor thread throttles them, and in touch mode they
 * are processed on the caller's thread. destroy stops that thread and clears the active builder.
 */
package com.dornero.uvs.core.hid.input;

import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dornero.uvs.core.accessibility.TopActivityAccessibility;
import com.dornero.uvs.core.connection.DisplayTarget;
import com.dornero.uvs.core.display.HidDevice;
import com.dornero.uvs.core.display.KeyDispatcher.KeyInterceptor;
import com.dornero.uvs.core.display.TouchData2;
import com.dornero.uvs.core.display.UVSInputManager;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class HidInput implements HidDevice {
	
	public interface HidInputListener {
		void onBufferQueued(DisplayTarget target, HidBuffer hidBuffer);
		void onBufferSent(DisplayTarget target, HidBuffer hidBuffer);
		void onStateChanged(int state);
	}
	
	private boolean mouseMode = false; 
	private HidInputListener listener = null;

	/**
	 * Ten pointer slots, made once and reused by every toMotionEvent call in processTouch.
	 */
	private MotionEvent.PointerProperties[] pointerProperties = null;
	private MotionEvent.PointerCoords[] pointerCoords = null;
	/**
	 * Shared by the initialization, touch and release messages, so each message gets a distinct,
	 * increasing number even when the TouchProcessor thread and the caller both send.
	 */
	private AtomicLong sequence = new AtomicLong(0);	// Sequence No

	DisplayTarget target = null;
	HidEventBuilder activeBuilder = null;	// Activated HID Builder
	MouseHid mouseBuilder = null;	
	TouchHid touchBuilder = null;
	
	long lastDownTime = 0;
	TouchProcessor touchProcessor = null;
	
	public HidInput(HidInputListener listener) {
		this.listener = listener;
		initPointers();
	}
	
	private void initPointers() {
		if(pointerProperties != null)
			return;
		
		pointerProperties = new MotionEvent.PointerProperties[10];
		pointerCoords = new MotionEvent.PointerCoords[10];
		
		for(int i = 0; i < 10; i++) {
			pointerProperties[i] = new MotionEvent.PointerProperties();
			pointerCoords[i] = new MotionEvent.PointerCoords();
		}
	}
	
	/**
	 * Type 0 selects the mouse builder and type 1 the touch builder; any other value keeps the
	 * previous builder. mouseMode is set to true for type 0 and back to false for type 1.
	 */
	public void configure(DisplayTarget target, int type) {
		this.target = target;
		
		if(mouseBuilder == null) {
			mouseBuilder = new MouseHid();
		}
		
		if(touchBuilder == null) {
			touchBuilder = new TouchHid();
		}
		
		Log.i("HIDInput", "HID Type : " + type);

		switch(type) {
		case 0:
			Log.i("HIDInput", "HID Mouse is selected.");
			activeBuilder = mouseBuilder;
			mouseMode = true;
			break;
		case 1:
			Log.i("HIDInput", "HID Touch is selected.");
			activeBuilder = touchBuilder;
			mouseMode = false;
			break;
		}
		
		// sendInitialState reads activeBuilder, so a builder must have been selected by this call
		// or by an earlier one.
		sendInitialState(target);
		
		// The processor thread is started once and kept across later calls; in touch mode onTouch
		// does not use it.
		if(mouseMode) {
			if(touchProcessor == null) {
				touchProcessor = new TouchProcessor();
				touchProcessor.start();
			}
		}
	}
	
	private void sendInitialState(DisplayTarget target) {
		HidBuffer hidBuffer = HidBuffer.obtain();
		ByteBuffer buffer = hidBuffer.getBuffer();
		
		// The sequence number is stored as the builder's touchId so onDeviceState can match the
		// device's reply to this request.
		long seq = sequence.getAndIncrement();
		
		// Layout: int 0, the long sequence, int 0, device id, max range, delay, one zero byte, the
		// report length and the descriptor bytes; with the 52-byte mouse descriptor that is 33 +
		// 52 = 85 bytes.
		buffer.putInt(0);
		buffer.putLong(seq);
		activeBuilder.setTouchId(seq);
		buffer.putInt(0);
		
		buffer.putInt(activeBuilder.getDeviceId());
		buffer.putInt(activeBuilder.getMaxRange());
		buffer.putInt(activeBuilder.getDelayMs());
		buffer.put((byte) 0);
		buffer.putInt(activeBuilder.getReportLength());
		buffer.put(activeBuilder.getReport());
		buffer.flip();
		listener.onBufferSent(target, hidBuffer);
	}
	
	private void onDeviceState(long seq, int state) {
		if(activeBuilder != null) {
			if(activeBuilder.getTouchId() == seq) {	// make sure the state answers the initialization request
				// On Init, Status must be 0(Ready)
				if(state == 0) {
					activeBuilder.setEnabled(true);
				} else {
					// Other codes are error codes
					activeBuilder.setEnabled(false);
				}
			}
		}
		
		// The listener hears every state, including replies to other sequence numbers, which leave
		// the enabled flag unchanged.
		listener.onStateChanged(state);
	}
	
	private void onReservedAction(long seq, long action) {
		// No Reserved action is declared currently
	}
	
	private void onReservedEvent(long seq, long action) {
		// No Reserved event is decleared currently
	}
	
	@Override
	public void onKey(int action, boolean flip) {
		throw new UnsupportedOperationException("Unsupported operation");
	}
	
	@Override
	public void onReport(short keyCode, boolean buttonState, int metaState, int flags, int source, boolean isOnScreenButtonDownByTouch) {
		// Only the back key is handled; it is rebuilt as a KeyEvent with ACTION_DOWN (0) when
		// pressed and ACTION_UP (1) when released.
		if(keyCode!=KeyEvent.KEYCODE_BACK)
			return;
		if (buttonState) {
			// Kept so that the release event built below carries the time of its matching press as
			// its down time.
			lastDownTime = System.currentTimeMillis();
		}
		KeyEvent keyEvent;
		// With no meta state, flags or source, the short constructor is used; otherwise the full
		// one carries the meta state, and the flags are applied on top of it.
		if (metaState==0 && flags==0 && source==0) {
			keyEvent = new KeyEvent(buttonState?0:1,keyCode);
		} else {
			KeyEvent tempEvent = new KeyEvent(lastDownTime,System.currentTimeMillis(),buttonState?0:1,keyCode, 0, metaState);
			keyEvent = (flags!=0) ? KeyEvent.changeFlags(tempEvent, flags) : tempEvent;
		}

		TopActivityAccessibility.handleBackKey(keyEvent);
	}
	

	public void onAbsoluteMove(int xAxisMovement, int yAxisMovement,
			float xAxisRatio, float yAxisRatio) {
		
	}

	@Override
	public void onMove(int offsetX, int offsetY, int device) {
		throw new UnsupportedOperationException("Unsupported operation");
	}

	@Override
	public void onPointerUp(int buttonCode, int pressState, int offsetX, int offsetY,
			int device) {
		throw new UnsupportedOperationException("Unsupported operation");
	}

	@Override
	public void onSync() {
		throw new UnsupportedOperationException("Unsupported operation");
	}
	
	@Override
	public void onPointerDown(int action, int touchAction, int touchId, int x, int y) {
		throw new UnsupportedOperationException("Unsupported operation");
	}

	/**
	 * Reads a 20-byte header (type, action, sequence, parameter), which advances the buffer's
	 * position. Only type 2 is accepted, and an action other than 0, 1 or 2 is ignored.
	 */
	public void handleBuffer(ByteBuffer buffer) {
		int type = buffer.getInt();
		int action = buffer.getInt();
		long seqNo = buffer.getLong();
		int actionParam = buffer.getInt();
		if(type != 2) {
			throw new IllegalArgumentException("Invaid type : " + type);
		}
		switch(action) {
		case 0:
			onDeviceState(seqNo, actionParam);
			break;
		case 1:
			onReservedAction(seqNo, actionParam);
			break;
		case 2:
			onReservedEvent(seqNo, actionParam);
			break;
		}
	}
	
	void processTouch(TouchData2 event) {
		DisplayTarget target = event.getTarget();
		
		// Nothing is built until the device has confirmed initialization. An event the filter
		// takes is dropped without a report, and the MotionEvent is recycled either way.
		if(activeBuilder.isEnabled()) {
			long curTime = SystemClock.uptimeMillis();
			MotionEvent motion = event.toMotionEvent(pointerProperties, pointerCoords, curTime);
			
			
			boolean filtered = UVSInputManager.getInstance().filterEvent(motion);
			if(!filtered) {
				byte report[] = activeBuilder.buildEvent(motion);
				
				if(report != null && report.length > 0) {
					HidBuffer hidBuffer = HidBuffer.obtain();
					ByteBuffer buffer = hidBuffer.getBuffer();
					
					// Layout: int 1, the long sequence, device id, max range, the report length
					// and the report; a 5-byte mouse report makes 4+8+4+4+4+5 = 29 bytes.
					buffer.putInt(1);
					buffer.putLong(sequence.getAndIncrement());
					buffer.putInt(activeBuilder.getDeviceId());
					buffer.putInt(activeBuilder.getMaxRange());
					buffer.putInt(report.length);
					buffer.put(report);
					buffer.flip();
					listener.onBufferQueued(target, hidBuffer);
				}
				else {
					Log.e("HIDInput", "Cannot build a event.");	
				}
			}
			motion.recycle();
		}
	}
	
	void sendMoveToOrigin() {
		if(activeBuilder.isEnabled()) {
			byte report[] = activeBuilder.buildReleaseReport();
				
			if(report != null && report.length > 0) {
				HidBuffer hidBuffer = HidBuffer.obtain();
				ByteBuffer buffer = hidBuffer.getBuffer();
				// Uses the target stored by configure, since no event supplies one here.
				// TouchHid's release report is null, so in touch mode only the error is logged.
				DisplayTarget target = this.target;
				
				buffer.putInt(1);
				buffer.putLong(sequence.getAndIncrement());
				buffer.putInt(activeBuilder.getDeviceId());
				buffer.putInt(activeBuilder.getMaxRange());
				buffer.putInt(report.length);
				buffer.put(report);
				buffer.flip();
				listener.onBufferQueued(target, hidBuffer);
			}
			else {
				Log.e("HIDInput", "Cannot build a event or not needed to move to origin.");	
			}
		}
	}
	
	@Override
	public void onTouch(TouchData2 event) {
		if(mouseMode) {
			if(touchProcessor != null) {
				// The queue holds 30 events; when it is full, offer returns false and the event is
				// dropped. Queued events are recycled by the processor thread.
				touchProcessor.enqueue(event);
			}
		}
		else {	// Non touch-delay
			processTouch(event);
			// A release report follows an up event only while the builder is ready. The event is
			// recycled here because this path does not queue it.
			if(activeBuilder != null && activeBuilder.isReady()) {
				if(event.isUp()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					sendMoveToOrigin();
				}
			}
			event.recycle();
		}
	}

	public void setListener(KeyInterceptor listener) {
		
	}

	@Override
	public void onBuffer(ByteBuffer buffer) {
		handleBuffer(buffer);
	}
	
	class TouchProcessor extends Thread {
		private BlockingQueue<TouchData2> eventQueue = new LinkedBlockingQueue<TouchData2>(30);
		private boolean stopRequested = false;
		
		void clearQueue() {
			eventQueue.clear();
		}
		
		boolean enqueue(TouchData2 touchData) {
			return eventQueue.offer(touchData);
		}
		
		void requestStop() {
			stopRequested = true;
			this.interrupt();
		}
		
		@Override
		public void run() {
			Log.i("HIDInput", "TouchDataProcThread +++");
			long lastTime = System.currentTimeMillis();
			try {
				while(!interrupted()) {
					if(stopRequested) {
						Log.i("HIDInput", "isStop is ture.");
						break;
					}
					// take blocks until an event arrives; an interrupt while it waits ends the
					// loop through the catch below.
					TouchData2 event = eventQueue.take();
					if(event != null) {
						long curTime = System.currentTimeMillis();
						long duration = curTime - lastTime;
						
						// Only the newest queued event or an up event is sent; others are dropped
						if(eventQueue.size() == 0 || event.isUp()) {
							// Keep at least the builder's delay between sent events
							if(duration < mouseBuilder.delayMs) {
								// Example: with delayMs 41 and 10 ms since the last sent event,
								// the thread sleeps 31 ms, so sent mouse events are at least about
								// 41 ms apart.
								long gap = mouseBuilder.delayMs - duration;
								try {
									Thread.sleep(gap);
								}
								catch(Exception e) {
									
								}
							}
							processTouch(event);	
							lastTime = System.currentTimeMillis();
							if(event.isUp()) {
								try {
									Thread.sleep(1);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								sendMoveToOrigin();
							}
						}
						event.recycle();
					}
				}
			} catch(InterruptedException e) {
				e.printStackTrace();
			}
			Log.i("HIDInput", "TouchDataProcThread ---");
		}
	}

	@Override
	public boolean isSupported() {
		return false;
	}
	
	/**
	 * Stops and joins the thread before clearing its queue, so no event is taken after the clear.
	 * activeBuilder becomes null, so configure must run again before touch input is processed.
	 */
	public void destroy() {
		if(touchProcessor != null) {
			touchProcessor.requestStop();
			touchProcessor.interrupt();
			try {
				touchProcessor.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			touchProcessor.clearQueue();
			touchProcessor = null;
		}
		
		activeBuilder = null;
		
		Log.i("HIDInput", "destroy ---");
	}
	
	
	public void reset() {}
}
