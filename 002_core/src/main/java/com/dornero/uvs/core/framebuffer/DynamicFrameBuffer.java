/*
 * Requests frames from the remote channel provider on a looper thread, with an explicit
 * FramebufferState and a separate enabled flag that gate every request. Messages 0 and 5 start or
 * force a request and move the state to running; message 1 continues the chain only while the
 * state is running and the framebuffer is enabled. pause and resume post 2 and 3, release posts 4,
 * and setPaused toggles enabled through 8 and 7. The running flag is set only by restart, and
 * stop() posts 9 and joins the thread only when that flag is set. Frames go to consumers through
 * the shared FrameDataPool.
 */
package com.dornero.uvs.core.framebuffer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dornero.uvs.core.frame.FrameData;
import com.dornero.uvs.core.frame.FrameDataPool;
import com.dornero.uvs.core.mediashare.codec.EncoderCallback;
import com.dornero.uvs.core.remote.RemoteManager;
import com.dornero.uvs.core.utils.CountDownGate;

public class DynamicFrameBuffer implements Framebuffer, Runnable {

	FrameDataPool buffers = null;
	private int width;
	private int height;
	private int defaultQuality;
	private int quality;
	private Thread worker = null;
	private int rotation = 0;
	private long lastUpdateTime = 0;
	private int intervalMs = 60;
	private Handler handler = null;
	/**
	 * The handler moves this between stop, running and pause; only running keeps the message 1
	 * chain going.
	 */
	public FramebufferState state = FramebufferState.stop;
	/**
	 * Independent of state: when it is false, every request path returns early.
	 */
	private boolean enabled = true;
	private CountDownGate lock = new CountDownGate();
	private boolean running = false;
	EncoderCallback listener = null;
	
	
	@Override
	public String getName() {
		return "DynamicFramebuffer";
	}

	@Override
	public boolean start(int width, int height, int defaultQuality, FrameDataPool buffers) {		
		this.buffers = buffers;
		this.width = width;
		this.height= height;
		this.defaultQuality = defaultQuality;
		
		// 0 makes getQuality fall back to defaultQuality until setCaptureInfo sets a value.
		this.quality = 0;
		
		worker = new Thread(this);
		worker.start();
		
		// wait for looper's creation
		lock.await();
		
		return false;
	}

	@Override
	public boolean stop() {
		// Only after restart has set running is the close message sent and the worker joined.
		Message msg = Message.obtain();
		
		if( running ){
			msg.what = 9;
			handler.sendMessageAtFrontOfQueue(msg);		
			try {
				worker.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		
		
		return true;
	}

	private boolean releaseBuffers() {
		buffers.reclaimAll();
		return true;
	}

	
	@Override
	public void setCaptureInfo(int w, int h, int q, int rotation) {
		Message msg = Message.obtain(handler, 6,FciParams.create(w, h, rotation, q, false));
		// The quality changes at once on the caller's thread, while the size changes only when
		// message 6 runs.
		this.quality = q;		
		handler.sendMessage(msg);
	}

	@Override
	public FrameData getFreeBuffer() {
		return buffers.takeFilled();
	}

	@Override
	public boolean addListener(FramebufferListener notify) {
		return buffers.requestNotify(notify);
	}

	@Override
	public void restart() {
		releaseBuffers();
			
		handler.sendEmptyMessage(0);
		// Only this flag lets stop() send the close message and join the worker.
		running = true;
	}

	@Override
	public void release() {
		
		
		// Queued behind pending messages, so a send that is already queued can still run before
		// the stop.
		handler.sendEmptyMessage(4);
	}


	@Override
	public void pause() {
		
		handler.sendEmptyMessage(2);
	}

	@Override
	public void resume() {		
		handler.sendEmptyMessage(3);
	}

	@Override
	public void requestUpdate(boolean refresh) {
		if(refresh) {
			handler.sendEmptyMessage(5);
		}
	}
	
	
	synchronized int getRemainingDelay(){
		int delay = intervalMs - (int)(System.currentTimeMillis() - lastUpdateTime);
		return delay < 0 ? 0 : delay;
	}
	
	int getQuality() {
		// Example: with quality 0 and a default of 70 the result is 70; after setCaptureInfo with
		// 50 it is 50.
		return this.quality > 0 ? this.quality : this.defaultQuality;
	}
	
	boolean isRunning() {
		return this.state == FramebufferState.running;
	}
	
	boolean isPaused() {
		return this.state == FramebufferState.pause;
	}
	
	boolean isEnabled() {
		return this.enabled;
	}
	
	public void run() {
		Looper.prepare();

		// Message codes: 0 update start, 1 periodic send, 2 pause, 3 resume, 4 release,
		// 5 forced update, 6 reconfigure, 7 enable, 8 disable, 9 close
		handler = new Handler()	{
			public void handleMessage(Message msg) {
				
				if (msg.what == 0) {
					Log.d("DynFrameBuffer", "FB_UPDATE_START");
										
					if(isPaused()) {
						Log.e("DynFrameBuffer", "but, fb state is paused, return");
						return;
					}
					
					if(!isEnabled()) {
						Log.e("DynFrameBuffer", "but, fb state is disable, return");
						return;
					}
					
					handler.removeMessages(0);
					handler.removeMessages(1);
					handler.removeMessages(5);

					// 한꺼번에 여러개가 수행되지 않도록한다. 
					// FB_UPDATE_START는 캡쳐를 업데이트 하라는 메시지이다.
					// 무조건 업데이트 먼저 시작한다.
					requestFrame();
		
					// 기존에 있는 SEND 메시지를 날린다.
					handler.removeMessages(1);
					handler.sendEmptyMessageDelayed(1, getRemainingDelay());
					
					// Set after the first request so that the message 1 just scheduled is allowed
					// to continue.
					state = FramebufferState.running;
				}				
				else if(msg.what == 1) {
					
					// After a pause (2) or a resume (3) the state is no longer running, so the
					// chain ends here; only message 0 or 5 starts it again.
					if(!isRunning()) {
						Log.e("DynFrameBuffer", "but, fb is not running");
						return;
					}
					
					if(!isEnabled()) {
						Log.e("DynFrameBuffer", "but, fb state is disable, return");
						return;
					}
					
					requestFrame();
					
					handler.sendEmptyMessageDelayed(1, getRemainingDelay());	
					
				} else if (msg.what == 5) {
					Log.d("DynFrameBuffer", "FB_UPDATE_FORCE");	
										
					if(isPaused()) {
						Log.e("DynFrameBuffer", "but frambuffer is paused. so Skip...");
						return;
					}
					
					if(!isEnabled()) {
						Log.e("DynFrameBuffer", "but, fb state is disable, return");
						return;
					}
										
					if(listener != null) {
						// The listener is told of a new connection before the forced request goes
						// out.
						listener.onMediaShareNewConnection(null);
					}
					
					requestFrame();
					state = FramebufferState.running;
					
					// Any pending send is replaced so that only one chain remains.
					handler.removeMessages(1);
					handler.sendEmptyMessageDelayed(1, getRemainingDelay());				
				
				} else if (msg.what == 4) {
					Log.d("DynFrameBuffer", "FB_UPDATE_STOP");	
					
					handler.removeMessages(0);
					handler.removeMessages(1);
					handler.removeMessages(5);
					// Pending pause and resume messages are dropped too, so neither can change the
					// state after the stop.
					handler.removeMessages(2);
					handler.removeMessages(3);
					
						
					releaseBuffers();        						
					state = FramebufferState.stop;
				} else if (msg.what == 2) {
					Log.d("DynFrameBuffer", "FB_UPDATE_PAUSE");
					
					handler.removeMessages(1);	
					state = FramebufferState.pause;
				} else if (msg.what == 3) {
					Log.d("DynFrameBuffer", "FB_UPDATE_RESUME");
					
					if(isPaused()) {
						Log.d("DynFrameBuffer", "fb state : pause -> resume");
					}
					else {
						Log.d("DynFrameBuffer", "fb state : not paused");
					}
					
					// Resume moves the state to stop, not running; requests start again only on
					// the next message 0 or 5.
					state = FramebufferState.stop;
				} else if (msg.what == 6) {
					Log.d("DynFrameBuffer", "FB_RECONFIG");
					
					FciParams params = (FciParams)msg.obj;
					
					width = params.getWidth();
					height = params.getHeight();
					rotation = params.getRotation();
					
					params.release();
					
					// The new size is not restarted here; the next request in the chain uses it.
					RemoteManager.getInstance().getChannelProvider().setFrameSize(width,height,rotation);
					
					
				} else if (msg.what == 7) {
					Log.d("DynFrameBuffer", "FB_ENABLE");
					enabled = true;
					RemoteManager.getInstance().getChannelProvider().setFrameSize(width,height,rotation);
					
					// The forced update brings a frame at once, but message 5 skips it if the
					// state is pause.
					handler.sendEmptyMessage(5);
					
				} else if (msg.what == 8) {
					Log.d("DynFrameBuffer", "FB_DISABLE");
					// Only the flag changes; the next message 1 returns without rescheduling, and
					// that ends the chain.
					enabled = false;
					
				} else if (msg.what == 9) {
					Log.d("DynFrameBuffer", "FB_CLOSE");
        			handler.removeMessages(1);
        			handler.removeMessages(5);
        			handler.removeMessages(0);
        			handler.removeMessages(2);
        			handler.removeMessages(3);
        					
					Looper.myLooper().quit();
				}																		
			}
		};
		// The gate is released after the handler is assigned, so start() returns with the handler
		// ready to take messages.
		lock.release();
		
		Looper.loop();
	}
	
	public void requestFrame() {
		lastUpdateTime = System.currentTimeMillis();
		RemoteManager.getInstance().getChannelProvider().requestFrame(width, height, getQuality(), 0);
	}

	@Override
	public synchronized void setFastUpdate(boolean fast) {
		intervalMs = fast ? 60 : 300;
	}

	@Override
	public void setPaused(boolean paused) {
		
		if(paused) {
			// true disables (8) instead of pausing (2), so the state is kept and only the enabled
			// flag changes.
			handler.sendEmptyMessage(8);
		}
		else {
			handler.sendEmptyMessage(7);
		}			
	}

	@Override
	public boolean isPushBased() {
		return true;
	}

	@Override
	public void setFrameCallback(EncoderCallback cb) {
		listener = cb;	
	}
}
