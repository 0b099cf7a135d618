/*
 * Drives periodic frame updates on a dedicated Looper thread. Public calls post numbered messages
 * to a Handler that run() creates. The handler tracks a state (stop, running, pause) and an
 * enabled flag, and together they decide whether a message calls updateFrame. updateFrame reports
 * width, height and quality to the remote engine's surface callback. While running, each update
 * posts NEXT after remainingDelay(), so updates repeat about every frameIntervalMs. start() must
 * come first because the other posting methods use the handler that run() assigns. stop() posts
 * CLOSE and joins the thread.
 */
package com.dornero.uvs.core.framebuffer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dornero.uvs.core.frame.FrameData;
import com.dornero.uvs.core.frame.FramePool;
import com.dornero.uvs.core.mediashare.videoencoder.EncoderListener;
import com.dornero.uvs.core.remote.RemoteEngineManager;
import com.dornero.uvs.core.utils.Latch;

@SuppressWarnings("deprecation")
public class DynamicFrameBuffer implements FrameBuffer, Runnable {

    /**
     * Pool supplied by start(). getCurrentFrame and addListener delegate to it, and stopEncoder()
     * recycles its filled frames.
     */
    FramePool encoder = null;
    private int defaultQuality;
    /**
     * Override quality set by reconfigure(). start() resets it to zero, and zero makes
     * currentQuality() fall back to defaultQuality.
     */
    private int quality;
    private int width;
    private int height;
    private Thread thread = null;
    private int rotation = 0;
    /**
     * Wall-clock ms of the latest updateFrame(); remainingDelay() measures from it to pace NEXT
     * messages.
     */
    private long lastUpdateTime = 0;
    /**
     * Target gap between updates in ms; setFastUpdate switches it between 60 and 300.
     */
    private int frameIntervalMs = 60;
    private Handler handler = null;

    /**
     * Written on the handler thread by START, FORCE, STOP, PAUSE and RESUME. NEXT keeps re-posting
     * itself only while this is running.
     */
    public FrameBufferState state = FrameBufferState.stop;
    /**
     * Changed through ENABLE/DISABLE messages. While false, START, NEXT and FORCE return without
     * updating.
     */
    private boolean enabled = true;

    /**
     * Opened by run() once the handler is assigned, which releases start().
     */
    private Latch gate = new Latch();
	private boolean started = false;

	/**
	 * Called with null on each FORCE that passes the pause and enable checks, before the frame
	 * update.
	 */
	EncoderListener listener = null;

    @Override
    public boolean start(int w, int h, int bitRate, FramePool ncdr) {
        // The FramePool handed in here serves getCurrentFrame(), addListener() and stopEncoder().
        encoder = ncdr;
        width = w;
        height = h;
        defaultQuality = bitRate;
        quality = 0;

        thread = new Thread(this);
        thread.start();
        // Blocks until run() has prepared the Looper and created the handler on the worker thread.
        gate.await();

        return false;
    }

    @Override
    public boolean stop() {
        Message msg = Message.obtain();

		// Before start() no CLOSE is posted and nothing is joined.
		if (thread != null) {
			msg.what = 9; // FB_CLOSE
			// Posted at the front so queued START or NEXT messages don't run first. The join then
			// waits for run() to return after the Looper quits.
			handler.sendMessageAtFrontOfQueue(msg);

			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

        return true;
    }

    private boolean stopEncoder() {
    	encoder.recycleFilled();
        return true;
    }

    @Override
    public void reconfigure(int w, int h, int dpi, int q) {
        // The capture info rides as msg.obj. The RECONFIG branch copies its width, height and
        // rotation and then releases it back to the pool.
        Message msg = Message.obtain(handler, 6, FrameCaptureInfo.obtainFrame(w, h, q, dpi, false));
        quality = dpi;
        handler.sendMessage(msg);
    }

    @Override
    public FrameData getCurrentFrame() {
        return encoder.acquireLatest();
    }

    @Override
    public boolean addListener(FrameSink consumer){
		return encoder.registerSink(consumer);
    }

    @Override
    public void restart() {
        // Recycles the pool's filled frames before queuing START, which triggers a fresh update
        // and the NEXT chain.
        stopEncoder();
        handler.sendEmptyMessage(0); // FB_UPDATE_START
		started = true;
    }

    @Override
    public void stopUpdates() {
        handler.sendEmptyMessage(4); // FB_UPDATE_STOP
    }

    @Override
    public void pauseUpdates() {
        handler.sendEmptyMessage(2); // FB_UPDATE_PAUSE
    }

    @Override
    public void resumeUpdates() {
        handler.sendEmptyMessage(3); // FB_UPDATE_RESUME
    }

    @Override
    public void forceUpdate(boolean force) {
        if (force) {
            handler.sendEmptyMessage(5); // FB_UPDATE_FORCE
        }
    }

    @Override
    public String getName() {
        return "DynamicFramebuffer";
    }

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Shares the instance lock with setFastUpdate. Example: interval 60 ms and last update 45 ms
     * ago gives 15; 80 ms ago gives 0.
     */
    synchronized int remainingDelay() {
        int waitTime = frameIntervalMs - (int) (System.currentTimeMillis() - lastUpdateTime);

        // Clamping makes an overdue update run immediately instead of using a negative delay.
        if (waitTime < 0) {
            return 0;
        }
        
        return waitTime;
    }

    int currentQuality() {
        // Example: with quality 0 and defaultQuality 4000 this gives 4000; once quality is 160 it
        // gives 160.
        if (quality > 0)
            return quality;
        else
            return defaultQuality; 
    }

    boolean isRunning() {
        return state == FrameBufferState.running;
    }

    boolean isPaused() {
        return state == FrameBufferState.pause;
    }

	boolean isEnabled() {
		return enabled;
	}

    @Override
    public void run() {
        // prepare() must run before the no-argument Handler is built, because that Handler binds
        // to this thread's Looper.
        Looper.prepare();

        handler = new Handler() {
            // Message codes: 0 START, 1 NEXT, 2 PAUSE, 3 RESUME, 4 STOP,
            // 5 FORCE, 6 RECONFIG, 7 ENABLE, 8 DISABLE, 9 CLOSE
            @Override
            public void handleMessage(Message msg) {
				if (msg.what == 0) {
					Log.d("DynFrameBuffer", "FB_UPDATE_START");

					if (isPaused()) {
						Log.e("DynFrameBuffer", "but, fb state is paused, return");
						return;
					}

					if(isEnabled() == false) {
						Log.e("DynFrameBuffer", "but, fb state is disable, return");
						return;
					}

					// Clearing queued START, NEXT and FORCE makes repeated START calls collapse
					// into one update and one NEXT chain.
					handler.removeMessages(0);
					handler.removeMessages(1);
					handler.removeMessages(5);

					updateFrame();
					handler.removeMessages(1);
					remainingDelay();
					handler.sendEmptyMessageDelayed(1, remainingDelay());
					state = FrameBufferState.running;
				} else if (msg.what == 1) {
                    // A NEXT that arrives after PAUSE or STOP has changed the state is dropped
                    // here, which ends the loop.
                    if (!isRunning()) {
                        Log.e("DynFrameBuffer", "but, fb is not running");
                        return;
                    }

					if(isEnabled() == false) {
						Log.e("DynFrameBuffer", "but, fb state is disable, return");
						return;
					}

					updateFrame();
					handler.sendEmptyMessageDelayed(1, remainingDelay());
				} else if (msg.what == 5) {
					Log.d("DynFrameBuffer", "FB_UPDATE_FORCE");

                    if (isPaused()) {
                        Log.e("DynFrameBuffer", "but frambuffer is paused. so Skip...");
                        return;
                    }

					if(isEnabled() == false) {
						Log.e("DynFrameBuffer", "but, fb state is disable, return");
						return;
					}

					if(listener != null) {
						listener.onMediaEvent(null);
					}

					updateFrame();
					state = FrameBufferState.running;

					// refresh NEXT msg when force requested
					handler.removeMessages(1);
					handler.sendEmptyMessageDelayed(1, remainingDelay());
				} else if (msg.what == 4) {
					Log.d("DynFrameBuffer", "FB_UPDATE_STOP");

					// Clear all msg
					handler.removeMessages(0);
					handler.removeMessages(1);
					handler.removeMessages(5);
					handler.removeMessages(2);
					handler.removeMessages(3);

					// Recycles the pool's filled frames before the buffer is marked stopped.
					stopEncoder();
					state = FrameBufferState.stop;
				} else if (msg.what == 2) {
					Log.d("DynFrameBuffer", "FB_UPDATE_PAUSE");

					// Only remove NEXT msg
					handler.removeMessages(1);

					// Only NEXT is removed, so a START or FORCE already queued still reaches its
					// isPaused check and returns.
					state = FrameBufferState.pause;
				} else if (msg.what == 3) {
					Log.d("DynFrameBuffer", "FB_UPDATE_RESUME");

					if(isPaused()) {
						Log.d("DynFrameBuffer", "fb state : pause -> resume");
					} else {
						Log.d("DynFrameBuffer", "fb state : not paused");
					}

					// RESUME leaves the state at stop, so no NEXT chain runs until a START or
					// FORCE sets running.
					state = FrameBufferState.stop;

				} else if (msg.what == 6) {
					Log.d("DynFrameBuffer", "FB_RECONFIG");

					FrameCaptureInfo info = (FrameCaptureInfo) msg.obj;

					width = info.getWidth();
					height = info.getHeight();
					rotation = info.getRotation();

					// Back in the pool once its values are copied; the object must not be touched
					// after this.
					info.release();

					RemoteEngineManager.getInstance().getSurfaceCallback().onRegion(width, height, rotation);
				} else if (msg.what == 7) {
					Log.d("DynFrameBuffer", "FB_ENABLE");

					enabled = true;

					RemoteEngineManager.getInstance().getSurfaceCallback().onRegion(width, height, rotation);

					// Queues a FORCE so an update goes out right after re-enabling.
					handler.sendEmptyMessage(5);
				} else if (msg.what == 8) {
					Log.d("DynFrameBuffer", "FB_DISABLE");

					// NEXT messages still queued will return early, so the loop stops until ENABLE
					// queues a FORCE.
					enabled = false;
				}

                // This is a separate if, outside the else-if chain. CLOSE clears queued messages
                // and quits the Looper, so loop() returns, run() ends and the join in stop()
                // completes.
                if (msg.what == 9) {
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
        // Counted down only after handler is assigned, so start()'s caller never sees it null.
        gate.countDown();

        Looper.loop();
    }

    public void updateFrame() {
        // The time is recorded first, so remainingDelay() measures from the start of this update.
        lastUpdateTime = System.currentTimeMillis();
        RemoteEngineManager.getInstance().getSurfaceCallback().onRect(width, height, currentQuality(), 0);
    }

    @Override
    public synchronized void setFastUpdate(boolean fastFrame) {
        if(fastFrame == true) {
			frameIntervalMs = 60; // ~16 FPS
		} else {
			frameIntervalMs = 300; // ~3 FPS
		}
    }

    @Override
    public void setEnabled(boolean enable) {
        if (enable) {
            handler.sendEmptyMessage(7); // FB_ENABLE
        } else {
            handler.sendEmptyMessage(8); // FB_DISABLE
        }
    }

	@Override
	public void setFrameCallback(EncoderListener listener) {
		this.listener  = listener;
	}
}
