/*
 * Runs a looper thread that calls RequestCallback.onFrame at a fixed interval, 62 ms by default.
 * Init, pause, resume and stop arrive as messages, so all callback work runs on that thread.
 * Callers must call startAndWait, then sendInit to begin ticking, and the send methods do nothing
 * before startAndWait. shutdown clears the queue, runs the stop step and blocks until the looper
 * has been told to quit.
 */
package com.dornero.uvs.core.mediashare.codec;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.dornero.uvs.core.utils.CountDownGate;

public class VideoRequestThread extends HandlerThread {

    private Handler handler;
    private CountDownGate startGate = new CountDownGate();
    private int frameIntervalMs = 62;
    
    public interface RequestCallback {
        public void onFrame();
    }

    private boolean running = false;
    private CountDownGate stopGate = new CountDownGate();
    /**
     * Time of the last onFrame dispatch, used to keep ticks spaced by the interval.
     */
    long lastFrameTimeNs = 0;
    private RequestCallback callback;

    private static final int MSG_INIT = 0;
    private static final int MSG_STOP = 1;
    private static final int MSG_PAUSE = 2;
    private static final int MSG_RESUME = 3;
    private static final int MSG_FRAME = 4;

    public VideoRequestThread(String name, RequestCallback callback) {
        super(name);
        this.callback = callback;
    }
    
    // starts the thread and waits until its handler is ready
    public void startAndWait()
    {
        start();
        // Blocks until onLooperPrepared has created the handler, so the send methods never meet a
        // null handler; running is set only after that.
        startGate.await();
        running = true;
    }
    
    public void shutdown()
    {
        if( !running ) {
            Log.e("VideoRequestHandler", "not running" );
            return;
        }
        if( handler.getLooper().getThread().getId() == Thread.currentThread().getId()) {
            // no special handling when called from the handler thread
        }
        // Pending ticks and commands are dropped and the stop message jumps the queue; the caller
        // then waits on stopGate until onStop has run.
        handler.removeCallbacksAndMessages(null);
        handler.sendMessageAtFrontOfQueue( handler.obtainMessage(MSG_STOP));
        stopGate.await();
        callback = null;
        running = false;
    }

    public void post( Runnable r ) {
        if( handler != null ) {
            handler.post(r);
        }else {
            Log.e("VideoRequestHandler", "inner Handler is null " );
        }
    }
    
    public void postDelayed(Runnable r, long delay) {
        if( handler != null ) {
            handler.postDelayed(r, delay);
        }else {
            Log.e("VideoRequestHandler", "inner Handler is null " );
        }
    }

    public void sendInit() {
        if( !running ) 
            return;
        handler.sendEmptyMessage(MSG_INIT);
    }

    public void sendPause() {
        if( !running ) 
            return;
        handler.sendEmptyMessage(MSG_PAUSE);
    }

    public void sendResume() {
        if( !running ) 
            return;
        handler.sendEmptyMessage(MSG_RESUME);
    }

    public void sendRefresh() {
        if( !running ) 
            return;
        // replace any pending frame request with an immediate one
        handler.removeMessages(MSG_FRAME);
        handler.sendEmptyMessage(MSG_FRAME);
    }

    public void setFrameRate(int fPS) {
        // Integer division: 16 fps gives 62 ms and 30 gives 33, while an fPS of zero throws
        // ArithmeticException.
        this.frameIntervalMs = 1000 / fPS;
    }

    private int computeDelayMs() {
        // The time since the last frame is taken off the interval and clamped at zero: 20 ms after
        // a frame at 62 ms gives 42, and 80 ms after gives 0.
        long delay = frameIntervalMs - (System.nanoTime() - lastFrameTimeNs) / 1000000;
        return (int) (((delay >= 0) ? delay : 0));
    }

    private void scheduleNextFrame() {
        if( !running ) 
            return;
        // Removing first keeps at most one frame message queued.
        handler.removeMessages(MSG_FRAME);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_FRAME), computeDelayMs());
    }
    
    private void onStart() {
        scheduleNextFrame();
    }
    
    private void onStop() {
        stopGate.release();
        quit();
    }
    
    private void onPause() {
        // Only dispatchFrame reschedules, so dropping the queued tick stops ticking until
        // onResume.
        handler.removeMessages(MSG_FRAME);
    }
    
    private void onResume() {
        scheduleNextFrame();
    }
    
    private void dispatchFrame() {
        // The time is taken before onFrame, so the callback's own duration counts toward the
        // interval: a 30 ms callback at 62 ms leaves about 32 ms to the next tick.
        lastFrameTimeNs = System.nanoTime();
        callback.onFrame();
        scheduleNextFrame();
    }
    

    @Override
    protected void onLooperPrepared() {
        handler = new Handler( getLooper() ) {
            @Override
            public void handleMessage(Message msg) {
                if( !running ) {
                    return;
                }
                switch (msg.what) {
                case MSG_INIT:
                    onStart();
                    break;
                case MSG_STOP:
                    onStop();
                    break;
                case MSG_PAUSE:
                    onPause();
                    break;
                case MSG_RESUME:
                    onResume();
                    break;
                case MSG_FRAME:
                    dispatchFrame();
                    break;
                default:
                    break;
                }
            }
        };
        
        startGate.release();
    }
   
}
