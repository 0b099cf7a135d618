/*
 * Runs a looper thread that paces frame capture: each capture message calls Callback.onFrame() and
 * then schedules the next one, so a single chain of captures runs at the set frame rate until
 * paused or stopped. Messages 0 to 4 mean start, stop, pause, resume and capture. The owner also
 * uses post and postDelayed to run its own work on this thread. startHandler() must be called
 * first, since the inner Handler only exists once the looper is prepared.
 */
package com.dornero.uvs.core.mediashare.videoencoder;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.dornero.uvs.core.utils.Latch;

public class VideoRequestHandler extends HandlerThread {

    public interface Callback {
        void onFrame();
    }

    private Handler handler;
    private Latch startLatch = new Latch();
    /**
     * Default interval of 62 ms, about 16 frames per second.
     */
    private int frameIntervalMs = 62;
    private boolean running = false;
    private Callback callback;
    private Latch stopLatch = new Latch();

    public VideoRequestHandler(String name, Callback callback) {
        super(name);
        this.callback = callback;
    }

    public void startHandler() {
        start();
        // Blocks until onLooperPrepared has created the handler; running is only set afterwards,
        // and handleMessage ignores messages while it is false.
        startLatch.await();
        running = true;
    }

    public void stopHandler() {
        if (!running) {
            Log.e("VideoRequestHandler", "not running");
            return;
        }

        handler.getLooper().getThread().getId();
        Thread.currentThread().getId();

        // Drops all pending captures and posted work, then puts the stop message first so it runs
        // next; the caller waits until the looper thread has handled it.
        handler.removeCallbacksAndMessages(null);
        handler.sendMessageAtFrontOfQueue(handler.obtainMessage(1));

        stopLatch.await();

        callback = null;
        running = false;
    }

    public void post(Runnable r) {
        if (handler != null) {
            handler.post(r);
        } else {
            Log.e("VideoRequestHandler", "inner Handler is null ");
        }
    }

    public void postDelayed(Runnable r, long delay) {
        if (handler != null) {
            handler.postDelayed(r, delay);
        } else {
            Log.e("VideoRequestHandler", "inner Handler is null ");
        }
    }

    public void startFrames() {
        if (running) {
            handler.sendEmptyMessage(0);
        }
    }

    public void pauseFrames() {
        if (running) {
            handler.sendEmptyMessage(2);
        }
    }

    public void resumeFrames() {
        if (running) {
            handler.sendEmptyMessage(3);
        }
    }

    public void captureFrame() {
        if (running) {
            // Replaces any scheduled capture with an immediate one, which reschedules the chain
            // afterwards, so it also restarts captures after a pause.
            handler.removeMessages(4);
            handler.sendEmptyMessage(4);
        }
    }

    public void setFrameRate(int frameRate) {
        // Integer milliseconds: 15 fps gives 66 ms. frameRate must be positive; zero throws
        // ArithmeticException.
        frameIntervalMs = 1000 / frameRate;
    }

    private int computeDelay() {
        // Delay until the next frame, counted from the start of the last capture and floored at 0:
        // with a 66 ms interval and a capture that began 20 ms ago, the next is due in 46 ms; a
        // capture that took longer than the interval schedules the next at once.
        long elapsedMs = (System.nanoTime() - lastFrameTime) / 1000000L;
        long delay = frameIntervalMs - elapsedMs;
        return (int) (delay < 0 ? 0 : delay);
    }


    private void scheduleFrame() {
        if (running) {
            // Removing pending captures first keeps at most one scheduled, so repeated start or
            // resume calls do not start extra chains.
            handler.removeMessages(4);
            handler.sendMessageDelayed(handler.obtainMessage(4), computeDelay());
        }
    }

    long lastFrameTime = 0;

    private void onFrameStart() {
        scheduleFrame();
    }

    private void onStopMessage() {
        // Counts down before quitting so stopHandler can return; quit drops whatever is still
        // queued.
        stopLatch.countDown();
        quit();
    }

    private void onPauseMessage() {
        // Removing the pending capture breaks the self-rescheduling chain; resume starts a new
        // one.
        handler.removeMessages(4);
    }

    private void onResumeMessage() {
        scheduleFrame();
    }

    private void onCaptureMessage() {
        // The timestamp is taken before onFrame, so time spent in onFrame counts against the next
        // delay.
        lastFrameTime = System.nanoTime();
        callback.onFrame();
        scheduleFrame();
    }

    @Override
    protected void onLooperPrepared() {
        // create inner handler
        handler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (!running) return;

                switch (msg.what) {
                    case 0:
                        onFrameStart();
                        break;
                    case 1:
                        onStopMessage();
                        break;
                    case 2:
                        onPauseMessage();
                        break;
                    case 3:
                        onResumeMessage();
                        break;
                    case 4:
                        onCaptureMessage();
                        break;
                }
            }
        };

        // latch for signal to app thread
        startLatch.countDown();
    }
}
