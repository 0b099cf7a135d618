/*
 * Runs a request and tick loop on its own HandlerThread. Public calls post numbered messages, and
 * the handler forwards each one to FrameRequestCallback, then reschedules a tick so onTick fires
 * about every intervalMs at most. startHandler must come first: it waits for onLooperPrepared to
 * create the handler, then sets running. Every posting method and the handler itself ignore work
 * while running is false. stopHandler clears the queue, posts stop at the front, and blocks until
 * the thread has called onStop and quit.
 */
package com.dornero.uvs.core.framebuffer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.dornero.uvs.core.utils.Latch;

public class FrameRequestHandler extends HandlerThread {

    private FrameRequestCallback callback;
    private Handler handler;
    private Latch readyGate = new Latch(); // open after worker has started
    private int intervalMs = 62; // minimum ms between ticks
    private boolean running = false;
    private Latch stopGate = new Latch();

    /**
     * System.nanoTime of the latest onTick, used by delayMillis().
     */
    long lastFrameTime = 0;

    public FrameRequestHandler(String name, FrameRequestCallback cb)
    {
        super(name);
        callback = cb;
    }

    public void startHandler() {
        start();
        readyGate.await(); // wait for worker thread to start
        // Set only after the handler exists; until then the posting methods skip and the handler
        // drops messages.
        running = true;
    }

    public void stopHandler() {
        if (!running) {
            Log.e("FrameRequestHandler", "not running");
            return;
        }
        handler.removeCallbacksAndMessages(null);    // clear all pending events
        
        // Posted at the front so stop runs before anything queued after the clear.
        handler.sendMessageAtFrontOfQueue(handler.obtainMessage(1)); // stop
        
        // wait for stop
        stopGate.await();
        running = false;
    }
    
    public void requestFrame() {
        if (running) {
            handler.sendEmptyMessage(0); // request
        }
    }

    public void pauseRequests() {
        if (running) {
            handler.sendEmptyMessage(2); // pause
        }
    }

    public void resumeRequests() {
        if (running) {
            handler.sendEmptyMessage(3); // resume
        }
    }

    public void submit(Object payload) {
        if (running) {
            // we only want the last frame request to be executed
            Message msg = Message.obtain(handler);
            msg.what = 4;
            msg.obj = payload;
            handler.removeMessages(4);
            handler.sendMessage(msg);
        }
    }

    public void setIntervalMs(int intervalMs) {
        this.intervalMs = intervalMs;
    }

    private int delayMillis() {
        // Example: with intervalMs 62 and the last tick 40 ms ago this gives 22; at 70 ms ago it
        // gives -8, which is clamped to 0.
        long delay = intervalMs - ((System.nanoTime() - lastFrameTime)/1000000L);
        return (int)(delay < 0?0:delay);
    }

    private void scheduleTick() {
        if (running) {
            // Removing first keeps at most one tick pending, so requests, resumes and payloads
            // don't stack extra ticks.
            handler.removeMessages(5);
            handler.sendMessageDelayed(handler.obtainMessage(5), delayMillis());
        }
    }

    private void handleRequest() {
        callback.onRequest();
        scheduleTick();
    }

    private void handleStop() {
        callback.onStop();
        // quit() stops the Looper, and stopGate opens after it, so stopHandler returns only once
        // onStop has run.
        quit();
        stopGate.countDown();
    }

    private void handlePause() {
        // Dropping the pending tick halts the loop until a request, resume or payload schedules
        // one again.
        handler.removeMessages(5);
        callback.onPause();
    }

    private void handleResume() {
        callback.onResume();
        scheduleTick();
    }

    private void handlePayload(Object payload) {
        handler.removeMessages(5);
        callback.onPayload(payload);
        scheduleTick();
    }

    private void handleTick() {
        // Stamped before onTick, so the interval is measured from the start of one tick to the
        // next.
        lastFrameTime = System.nanoTime();
        callback.onTick();
        scheduleTick();
    }

    @Override
    protected void onLooperPrepared() {
        handler = new Handler(getLooper()){
            @Override
            public void handleMessage(Message msg)
            {
                // Also drops messages before startHandler sets running and after stopHandler
                // clears it.
                if (!running) {
                    return;
                }

                // 0 request, 1 stop, 2 pause, 3 resume, 4 payload, 5 tick
                switch (msg.what)
                {
                    case 0:
                        handleRequest();
                        break;
                    case 5:
                        handleTick();
                        break;
                    case 4:
                        handlePayload(msg.obj);
                        break;
                        
                    case 3:
                        handleResume();
                        break;
                    case 2:
                        handlePause();
                        break;
                    case 1:
                        handleStop();
                        break;
                }
            }
        };
        readyGate.countDown(); // signal to the caller that the worker has started
    }

    public static interface FrameRequestCallback {
        public void onRequest();
        public void onTick();
        public void onPayload(Object o);
        public void onStop();
        public void onPause();
        public void onResume();
    }
}
