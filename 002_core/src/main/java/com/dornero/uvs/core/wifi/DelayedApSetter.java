/*
 * Debounces hotspot on/off reports before passing them to a StateListener. scheduleState drops any
 * queued message and posts the new value, delayed by delayMs, to a Handler whose callback is this
 * object. handleMessage then records the value in pendingState and notifies the listener.
 * requestRefresh re-sends the last recorded value after 100 ms, but only while no debounced report
 * is queued. All delivery happens on the looper of the thread that built the object.
 */
package com.dornero.uvs.core.wifi;

import android.os.Handler;
import android.os.Message;

public class DelayedApSetter implements Handler.Callback {

    public interface StateListener {
        void onStateChanged(boolean isOn);
    }

    private static final int WHAT_DEBOUNCE_SET_AP_STATE = 0;
    private static final int WHAT_FORCE_REFRESH_AP_STATE = 1;

    private int delayMs = 0;
    /**
     * Last delivered value; it is false until the first debounced report is handled, so a refresh
     * before that reports off.
     */
    private boolean pendingState = false;
    private DelayedApSetter.StateListener listener;
    private Handler handler;

    public DelayedApSetter(DelayedApSetter.StateListener listener) {
        this.listener = listener;
        createHandler();
    }

    private void createHandler() {
        this.handler = new Handler(this);
    }

    public void setDelay(int delayMs) {
        this.delayMs = delayMs;
    }

    private void notifyListener(boolean isApStarted) {
        listener.onStateChanged(isApStarted);
    }

    public void scheduleState(boolean enabled) {
        // Both codes are removed so only the latest report survives. With a 1000 ms delay, true at
        // 0 ms and false at 400 ms deliver only false, at about 1400 ms.
        handler.removeMessages(WHAT_DEBOUNCE_SET_AP_STATE);
        handler.removeMessages(WHAT_FORCE_REFRESH_AP_STATE);

        Message message = handler.obtainMessage(WHAT_DEBOUNCE_SET_AP_STATE, enabled ? 1 : 0, 0);
        if (delayMs > 0) {
            handler.sendMessageDelayed(message, delayMs);
        } else {
            handler.sendMessage(message);
        }
    }

    public void requestRefresh() {
        // While a debounced report is queued it will notify soon anyway, so a refresh would only
        // repeat an older value.
        if (!handler.hasMessages(WHAT_DEBOUNCE_SET_AP_STATE)) {
            handler.removeMessages(WHAT_FORCE_REFRESH_AP_STATE);
            handler.sendEmptyMessageDelayed(WHAT_FORCE_REFRESH_AP_STATE, 100);
        }
    }

    private void notifyCurrent() {
        notifyListener(pendingState);
    }

    @Override
    public boolean handleMessage(Message message) {
        if (message.what == WHAT_DEBOUNCE_SET_AP_STATE) {
            pendingState = message.arg1 == 1;
            notifyCurrent();
        } else if (message.what == WHAT_FORCE_REFRESH_AP_STATE) {
            notifyCurrent();
        }
        return true;
    }
}
