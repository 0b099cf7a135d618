/*
 * Drives periodic frame requests to the remote channel provider from a dedicated looper thread,
 * and does not capture or encode anything itself. Every state change is posted as a message to
 * that thread's handler, so width, height, rotation and the updating flag change only between
 * requests. Message 0 sends a request and starts a chain of message 1 sends, paced by intervalMs.
 * Message 4 ends the chain and reclaims the shared FrameDataPool, 6 applies a new size, and 9
 * quits the looper so that stop() can join the thread. Consumers take filled frames from the same
 * pool through getFreeBuffer.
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

public class AdvancedFrameBuffer implements Framebuffer, Runnable {

	/**
	 * Pool shared with consumers: getFreeBuffer takes filled frames from it, listeners register on
	 * it, and restart and release reclaim every frame in it.
	 */
	FrameDataPool buffers = null;
	private int width;
	private int height;
	private int quality;
	private Thread worker = null;
	private int rotation = 0;
	private long lastUpdateTime = 0;
	/**
	 * Minimum spacing between frame requests, set by setFastUpdate: 60 ms in fast mode, otherwise
	 * 300 ms.
	 */
	private int intervalMs = 60;
	private Handler handler = null;
	/**
	 * Set by message 0 and cleared by message 4, only on the worker thread; message 1 continues
	 * its chain only while this is true, and message 6 uses it to decide whether to restart.
	 */
	private boolean updating = false;
	private CountDownGate lock = new CountDownGate();
	private boolean running = false;
	EncoderCallback listener = null;
	
	
	@Override
	public String getName() {
		return "AdvancedFramebuffer";
	}

	@Override
	public boolean start(int w, int h, int q, FrameDataPool buffers) {		
		this.buffers = buffers;
		this.width = w;
		this.height= h;
		this.quality = q;

		worker = new Thread(this);
		worker.start();
		// Blocks until the worker thread has prepared its looper and released the gate.
		lock.await();
		running = true;
		
		return true;	}

	@Override
	public boolean stop() {		
		// Message 9 goes to the front of the queue so it runs before any queued sends; join then
		// waits for the looper to quit.
		if(running ){			
			Message msg = Message.obtain(handler, 9);
			handler.sendMessageAtFrontOfQueue(msg);		
			try {
				worker.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}			
		}		
		running = false;
		
		return true;
	}

	private boolean releasePool() {
		buffers.reclaimAll();
		return true;
	}

	
	@Override
	public void setCaptureInfo(int w, int h, int q, int rotation) {
		// The params carry a quality, but the message 6 handler reads only width, height and
		// rotation, so the quality set by start is kept.
		Message msg = Message.obtain(handler, 6,FciParams.create(w, h, rotation, q, false));		
		handler.sendMessage(msg);
	}

	@Override
	public FrameData getFreeBuffer() {
		return buffers.takeFilled();
	}

	@Override
	public void pause() {		
	}

	@Override
	public void resume() {		
	}
	

	@Override
	public boolean addListener(FramebufferListener notify) {
		return buffers.requestNotify(notify);
	}

	@Override
	public void setPaused(boolean b) {
	}

	@Override
	public void restart() {
		releasePool();
		// Restarting from message 0 clears any old chain and sends a request at once.
		handler.sendEmptyMessage(0);
	}

	@Override
	public void release() {
		Message msg = Message.obtain(handler, 4);
		handler.sendMessageAtFrontOfQueue(msg);
	}

	@Override
	public boolean isPushBased() {
		return true;
	}

	@Override
	public void setFrameCallback(EncoderCallback cb) {
		listener = cb;	
	}

	@Override
	public void requestUpdate(boolean refresh) {
		// With a callback set and refresh true, the callback is told of a new connection with a
		// null argument; no frame is requested here.
		if(listener != null && refresh) {
			listener.onMediaShareNewConnection(null);
		}
	}
	
	int getRemainingDelay(){
		// Example with an interval of 60: a request sent 45 ms ago gives 15, and one sent 80 ms
		// ago gives -20, which is clamped to 0 so the next send goes at once.
		int delay = intervalMs - (int)(System.currentTimeMillis() - lastUpdateTime);
		return delay < 0 ? 0 : delay;
	}
	
	int getQuality(){
		return this.quality;
	}
	
	public void run() {
		Looper.prepare();

		lock.release();
		
		// Message codes: 0 update start, 1 periodic send, 4 release, 5 forced update, 6 reconfigure, 9 close
		handler = new Handler()	{
			public void handleMessage(Message msg) {
				
				if (msg.what == 0) {
					Log.d("AdvFrameBuffer", "FB_UPDATE_START");
		
					// Removing pending 0, 1 and 5 messages leaves at most one send chain.
					handler.removeMessages(0);
					handler.removeMessages(1);
					handler.removeMessages(5);

					// 한꺼번에 여러개가 수행되지 않도록한다. 
					// FB_UPDATE_START는 캡쳐를 업데이트 하라는 메시지이다.
					// 무조건 업데이트 먼저 시작한다.
					requestFrame();
		
					// requestFrame has just stamped lastUpdateTime, so this delay is about one
					// full interval.
					handler.sendEmptyMessageDelayed(1, getRemainingDelay());
					
					updating = true;
				}				
				else if (msg.what == 1) {
					// 중복처리 방지 : 캡쳐가 시작한상태에서만 SEND를 수행한다.
					if(updating) {
						requestFrame();
						
						handler.sendEmptyMessageDelayed(1, getRemainingDelay());
						// A frame was just requested, so a queued forced update would only repeat
						// it.
						handler.removeMessages(5);
					}
				}else if (msg.what == 5) {
					// 중복처리 방지 : 캡쳐가 시작한상태에서만 SEND를 수행한다.
					if(updating) {
						Log.d("AdvFrameBuffer", "FB_UPDATE_FORCE");
						handler.removeMessages(0);
						handler.removeMessages(1);
						handler.removeMessages(5);
						
						requestFrame();
						
						handler.sendEmptyMessageDelayed(1, getRemainingDelay());
					}
				} else if (msg.what == 4) {	
					handler.removeMessages(0);
					handler.removeMessages(1);
					handler.removeMessages(5);
					
					// Reclaiming the pool empties it of undelivered frames; the cleared flag makes
					// any message 1 that is still queued do nothing.
					releasePool();        						
					updating = false;
				} else if (msg.what == 6) {
					
					FciParams params = (FciParams)msg.obj;
					
					width = params.getWidth();
					height = params.getHeight();
					rotation = params.getRotation();
					
					params.release();
					
					RemoteManager.getInstance().getChannelProvider().setFrameSize(width,height,rotation);
					
					// Only a running capture is restarted with the new size; while stopped, the
					// size waits for the next message 0.
					if (updating) {
						handler.removeMessages(1);
						handler.removeMessages(5);
						handler.removeMessages(0);
						
						handler.sendEmptyMessage(0);
					}
				} else if (msg.what == 9) {					
					
        			handler.removeMessages(1);
        			handler.removeMessages(5);
        			handler.removeMessages(0);
        					
					// Quitting the looper makes Looper.loop() in run return, which ends the thread
					// and lets the join in stop() finish.
					Looper.myLooper().quit();
				}																		
			}
		};
		
		Looper.loop();
	}
	
	private void requestFrame() {
		// The timestamp is taken before the request, and getRemainingDelay measures the pacing
		// from it.
		lastUpdateTime = System.currentTimeMillis();
		RemoteManager.getInstance().getChannelProvider().requestFrame(width, height, getQuality(), 0);
	}

	@Override
	public synchronized void setFastUpdate(boolean fast) {
		intervalMs = fast ? 60 : 300;
	}

}
