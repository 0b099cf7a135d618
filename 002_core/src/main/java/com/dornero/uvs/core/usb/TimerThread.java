/*
 * Runs per-request timeouts on a dedicated looper thread. Each scheduled id becomes a delayed
 * message whose what is the id, and when it fires TimeoutListener.onTimeout gets the id on this
 * thread. startTimer must come before schedule, cancel or stopTimer, because the handler is
 * created in onLooperPrepared and startTimer waits for it.
 */
package com.dornero.uvs.core.usb;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.dornero.uvs.core.utils.CountDownGate;

public class TimerThread extends HandlerThread implements Handler.Callback {
    public interface TimeoutListener {
        public void onTimeout(int requestId);
    }
    private CountDownGate startGate = new CountDownGate();
    private Handler handler;
    private TimeoutListener callback;

    public TimerThread(TimeoutListener callback) {
        super("timer");
        this.callback = callback;
    }

    public void startTimer() {
        start();
        startGate.await();
    }

    public void stopTimer() {
        handler.removeCallbacksAndMessages(null);
        // Pending timeouts are dropped first, and the finish message jumps the queue so the looper
        // quits next.
        handler.sendMessageAtFrontOfQueue(handler.obtainMessage(TIMER_REQUEST_FINISH));
        try {
            join();
        } catch (InterruptedException ignored) {
        }
    }

    public void schedule(int requestId, long ms) {
        // A negative id would collide with TIMER_REQUEST_FINISH (-1).
        if (requestId < 0) {
            throw new IllegalArgumentException("negative can't not be id");
        }
        // Rescheduling replaces the earlier timeout: schedule(5, 100) followed by schedule(5, 200)
        // gives one callback, about 200 ms after the second call.
        handler.removeMessages(requestId);
        handler.sendEmptyMessageDelayed(requestId, ms);
    }

    public void cancel(int requestId) {
        handler.removeMessages(requestId);
    }

    public void cancelAll() {
        // The null check lets this run before startTimer without failing.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        handler = new Handler(this);
        startGate.release();
    }

    private static final int TIMER_REQUEST_FINISH = -1;

    @Override
    public boolean handleMessage(Message message) {
        if (message.what == TIMER_REQUEST_FINISH) {
            quit();
            return true;
        } else {
            this.callback.onTimeout(message.what);
            return false;
        }
    }
}
