package com.dornero.uvs.core.transport;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.dornero.uvs.core.utils.Latch;

/**
 *
 * functionality:
 * - thread that process schedule timers. use Handler internally.
 */

public class TimerThread extends HandlerThread implements Handler.Callback {
    /**
     * Released in onLooperPrepared once the handler exists. startAndWait blocks on it so that
     * later calls do not find handler still null.
     */
    private Latch timer =new Latch();
    private Handler handler;
    private TimeoutListener listener;

    public interface TimeoutListener {
        /**
         * callback function that called when timeout occurs
         * @param timerId id of timer
         */
        void onTimeout(int timerId);
    }

    /**
     * constructor
     * @param listener fuction that will be called when timeout occurs
     */
    public TimerThread(TimeoutListener listener) {
        super("timer");
        this.listener = listener;
    }

    /**
     * start timerthread. this function will block caller thread until timer thread started.
     */
    public void startAndWait() {
        start();
        timer.await();
    }

    /**
     * stop a thread, this function call will not return until thread was stopped.
     */
    public void stopAndWait() {
        // Pending timers are dropped first so no onTimeout fires after stop. The quit message is
        // then put at the front of the queue.
        handler.removeCallbacksAndMessages(null);
        handler.sendMessageAtFrontOfQueue(handler.obtainMessage(-1)); // on demand quit. stop the thread
        try {
            join();
        } catch (InterruptedException e) {
        }
    }

    /**
     * schedule timer id and timeout.
     * @param timerId       :   timer id that will be used when callback is called
     * @param timeout       :   timeout in millisecond
     *
     * if there is timer already scheduled with same timer id, it will be removed before schedule.
     */
    public void scheduleMessage(int timerId, long timeout) {
        // A message with what -1 means quit, so negative ids are refused to keep a timer from
        // stopping the thread.
        if (timerId < 0) throw new IllegalArgumentException("negative can't not be id");
        // Rescheduling an id replaces its pending timer instead of adding a second one.
        handler.removeMessages(timerId);
        handler.sendEmptyMessageDelayed(timerId, timeout);
    }

    /**
     * remove scheduled timer. if timer was expired, then it will has no effect
     * @param timerId       :   timer id
     */
    public void cancelMessage(int timerId) {
        handler.removeMessages(timerId);
    }

    /**
     * remove all scheduled timers
     */
    public void cancelAll() {
        // Only this method checks for a missing handler, so it alone may be called before the
        // thread has started.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        handler = new Handler(this);
        timer.countDown();
    }

    @Override
    public boolean handleMessage(Message message) {
        // process timer expired;
        if (message.what == -1) {
            quit(); // stop the thread
            return true;
        } else {
            // Runs on the timer thread, not the thread that scheduled the timer.
            listener.onTimeout(message.what);
            return false;
        }
    }

}
