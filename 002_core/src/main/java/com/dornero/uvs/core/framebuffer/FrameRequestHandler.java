/*
 * Runs a dedicated looper thread that paces frame requests and forwards lifecycle events to one
 * FrameRequestListener. Callers on any thread post begin, pause, resume and capture-info messages,
 * and every listener callback then runs on this thread. Begin, resume, change-info and each frame
 * update reschedule a delayed FB_UPDATE_FRAME, so frames keep coming at roughly frameIntervalMs
 * until pause or stop. startHandler must complete before any post, and stopHandler blocks until
 * the listener's onStop has run and the looper has quit.
 */
package com.dornero.uvs.core.framebuffer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.dornero.uvs.core.utils.CountDownGate;

public class FrameRequestHandler extends HandlerThread {

    public interface FrameRequestListener {
        void onBegin();
        void onStop();
        void onPause();
        void onResume();

        void changeCaptureInfo(Object info);
        void onUpdateFrame();
    }

    private Handler          handler;
    private CountDownGate    readyGate = new CountDownGate();
    /**
     * 1000 / 16 is integer division, so the default is 62 ms; setFrameInterval can change it from
     * another thread, and computeDelay reads it on the handler thread.
     */
    private int              frameIntervalMs = 1000 / 16;
    private boolean          running = false;
    private CountDownGate    idleGate = new CountDownGate();
    /**
     * Written only in handleUpdate, just before onUpdateFrame runs, so pacing is measured from the
     * start of the last frame.
     */
    long                     lastFrameNanos = 0;
    private FrameRequestListener listener;

    public FrameRequestHandler(String name, FrameRequestListener listener) {
        super(name);

        this.listener = listener;
    }

    /**
     * handler is created in onLooperPrepared on the new thread; waiting on readyGate makes sure it
     * exists before running is set and posts are accepted.
     */
    public void startHandler() {
        start();
        readyGate.await();
        running = true;
    }

    /**
     * Every pending message is dropped and FB_STOP goes to the front, so no queued frame or
     * lifecycle event runs after the stop request.
     */
    public void stopHandler() {
        if (!running) {
            Log.e("FrameRequestHandler", "not running");
            return;
        }

        handler.removeCallbacksAndMessages(null);

        Message msg = handler.obtainMessage(FB_STOP);
        handler.sendMessageAtFrontOfQueue(msg);
        idleGate.await();

        running = false;
    }

    public void postBegin() {
        if (running) {
            handler.sendEmptyMessage(FB_BEGIN);
        }
    }

    public void postPause() {
        if (running) {
            handler.sendEmptyMessage(FB_PAUSE);
        }
    }

    public void postResume() {
        if (running) {
            handler.sendEmptyMessage(FB_RESUME);
        }
    }

    public void postChangeCaptureInfo(Object info) {
        if (running) {
            Message msg = Message.obtain(handler);
            msg.what = FB_CHANGE_CAPTURE_INFO;
            msg.obj = info;
            // The new message is not queued yet, so this drops only older pending info and leaves
            // just the latest to be applied.
            handler.removeMessages(FB_CHANGE_CAPTURE_INFO);
            handler.sendMessage(msg);
        }
    }

    public void setFrameInterval(int ms) {
        frameIntervalMs = ms;
    }

    private static final int FB_BEGIN                = 0;
    private static final int FB_STOP                 = 1;
    private static final int FB_PAUSE                = 2;
    private static final int FB_RESUME               = 3;
    private static final int FB_CHANGE_CAPTURE_INFO  = 4;
    private static final int FB_UPDATE_FRAME         = 5;

    /**
     * Example: with 62 ms interval and the last frame 20 ms ago, delay is 42 ms; if it was 100 ms
     * ago, the negative 38 is clamped to 0 and the next frame runs at once.
     */
    private int computeDelay() {
        long diffMs = (System.nanoTime() - lastFrameNanos) / 1000000;
        long delay = frameIntervalMs - diffMs;
        if (delay < 0) {
            delay = 0;
        }
        return (int) delay;
    }

    private void scheduleNext() {
        if (running) {
            // Removing first keeps at most one FB_UPDATE_FRAME pending, even when begin, resume
            // and change-info each schedule one.
            handler.removeMessages(FB_UPDATE_FRAME);
            handler.sendMessageDelayed(handler.obtainMessage( FB_UPDATE_FRAME), computeDelay());
        }
    }

    private void handleBegin() {
        listener.onBegin();
        scheduleNext();
    }

    private void handleStop() {
        // Released after onStop, so stopHandler returns only once the listener's onStop has run.
        listener.onStop();
        quit();
        idleGate.release();
    }

    private void handlePause() {
        // The pending frame is removed and none is rescheduled, so updates stop until resume,
        // begin or change-info calls scheduleNext.
        handler.removeMessages(FB_UPDATE_FRAME);
        listener.onPause();
    }

    private void handleResume() {
        listener.onResume();
        scheduleNext();
    }

    private void handleChangeInfo(Object info) {
        handler.removeMessages(FB_UPDATE_FRAME);
        listener.changeCaptureInfo(info);
        scheduleNext();
    }

    private void handleUpdate() {
        lastFrameNanos = System.nanoTime();
        listener.onUpdateFrame();
        scheduleNext();
    }

    @Override
    protected void onLooperPrepared() {
        handler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Every message, FB_STOP included, is ignored while running is false, which is the
                // case until startHandler returns and again after stopHandler.
                if (!running) {
                    return ;
                }

                switch (msg.what) {
                    case FB_BEGIN:
                        handleBegin();
                        break;

                    case FB_STOP:
                        handleStop();
                        break;

                    case FB_PAUSE:
                        handlePause();
                        break;

                    case FB_RESUME:
                        handleResume();
                        break;

                    case FB_CHANGE_CAPTURE_INFO:
                        handleChangeInfo(msg.obj);
                        break;

                    case FB_UPDATE_FRAME:
                        handleUpdate();
                        break;

                    default:
                        break;
                }
            }
        };

        // Unblocks startHandler now that handler is ready to receive messages.
        readyGate.release();
    }
}
