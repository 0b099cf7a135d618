/*
 * Delays boolean state reports and passes them on to a StateListener. It uses a Handler bound to
 * the constructing thread's Looper, so it must be built on a thread that has one. Message 0
 * carries a new state in arg1, which is stored when it is delivered. Message 1 only re-sends the
 * last stored state, which starts as false.
 */
package com.dornero.uvs.core.wifi;

import android.os.Handler;
import android.os.Message;

public class DelayedStateSender implements Handler.Callback {
    private StateListener listener;
    private Handler handler;
    private int delay = 0;
    private boolean state = false;

    public interface StateListener {
        void onStateChanged(boolean enabled);
    }

    public DelayedStateSender(StateListener listener) {
        this.listener = listener;
        initHandler();
    }

    private void initHandler() {
        handler = new Handler(this);
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    private void notifyListener(boolean enabled) {
        listener.onStateChanged(enabled);
    }

    /**
     * Both kinds of pending message are dropped, so only the latest report survives the delay.
     * With a delay of 1000, true at t=0 and then false at t=300 delivers only false, at t=1300.
     */
    public void onStateChanged(boolean enabled) {
        handler.removeMessages(0);
        handler.removeMessages(1);

        final Message msg = handler.obtainMessage(0, enabled ? 1 : 0, 0);

        if (delay > 0) {
            handler.sendMessageDelayed(msg, delay);
        } else {
            handler.sendMessage(msg);
        }
    }

    /**
     * Skipped while a state report is pending, because that report will notify anyway. Otherwise
     * any earlier check is replaced, so a burst of checks gives one callback 100 ms after the
     * last.
     */
    public void scheduleStateCheck() {
        if (!handler.hasMessages(0)) {
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1,100);
        }
    }

    private void dispatchState() {
        notifyListener(state);
    }


    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 0) {
            this.state = (msg.arg1 == 1);
            dispatchState();
        } else if (msg.what == 1) {
            dispatchState();
        }
        return true;
    }
}
