package com.dornero.uvs.core.accessibility;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import java.util.LinkedList;

/**
 * Runs AccessibilityAgreement items one at a time, in FIFO order. The head item is activated, then
 * ended by a matching event, by onWorkResult or by its timeout. Each ending posts MSG_WORK_IDLE,
 * which starts the next item.
 */
public class WorkScheduler implements Handler.Callback {

    private final int MSG_NEW_WORK = 0;
    private final int MSG_WORK_IDLE = 1;
    private final int MSG_WORK_DONE = 2;
    private final int MSG_WORK_TIMEOUT = 3;
    private final int MSG_CHECK_OVERLAY = 4;

    private LinkedList<WorkItem> queue = new LinkedList<>();
    private Context context;
    private Handler handler;
    private HotspotOverlay overlay;

    public WorkScheduler(Context context) {
        this.context = context;
        // Handler(Callback) uses the looper of the constructing thread, so queued items are
        // appended and activated on that thread.
        this.handler = new Handler(this);
        this.overlay = new HotspotOverlay(this.context);
    }

    /**
     * Listeners are told that work has started before the item reaches the queue. The delayed
     * variant does not notify them.
     */
    public void enqueue(AccessibilityAgreement source) {
        TopActivityAccessibility.getInstance().notifyListeners(true);
        WorkItem work = new WorkItem(source);
        handler.sendMessage(handler.obtainMessage(MSG_NEW_WORK, work));
    }

    public void enqueueDelayed(AccessibilityAgreement source, long delayMillis) {
        WorkItem work = new WorkItem(source);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_NEW_WORK, work), delayMillis);
    }

    public void onEvent(AccessibilityEvent event) {
        WorkItem work = peek();
        if (work == null) {
            return;
        }
        if (!work.isFinished()) {
            int result = work.source.checkEvent(event);
            // Events that arrive before the item is activated still go to checkEvent, but their
            // result is ignored.
            if (work.isActivated()) {
                // 0: failed, 3: succeeded, 2: the work needs more time
                if (result == 0) {
                    finish(work, false);
                } else if (result == 3) {
                    finish(work, true);
                } else if (result == 2) {
                    // A "needs more time" result restarts the full timeout from now, so the item
                    // keeps running as long as such events keep arriving.
                    scheduleTimeout(work);
                }
            }
        }
    }


    private WorkItem peek() {
        return queue.peekFirst();
    }

    private void push(WorkItem work) {
        queue.add(work);
    }

    private boolean removeIfHead(WorkItem work) {
        if (peek() == work) {
            queue.pollFirst();
            return true;
        }
        return false;
    }

    private void scheduleTimeout(WorkItem work) {
        WorkItem current = peek();
        if (current == work) {
            handler.removeMessages(MSG_WORK_TIMEOUT);
            handler.sendMessageDelayed(handler.obtainMessage(MSG_WORK_TIMEOUT, current), current.getTimeout());
        }
    }

    /**
     * The item is marked finished at once, so onEvent ignores further events for it. Completion is
     * handed to MSG_WORK_DONE 500 ms later, and the pending timeout is cancelled so it cannot fail
     * the item in between.
     */
    private void finish(WorkItem work, boolean success) {
        handler.removeMessages(MSG_WORK_TIMEOUT);
        handler.removeMessages(MSG_WORK_IDLE);
        work.finish(success);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_WORK_DONE, work), 500);
    }

    public void onWorkResult(boolean success) {
        WorkItem current = peek();
        if (current == null || !current.isActivated() || current.isFinished()) {
            return;
        }
        current.finish(success);
        completeWork(current);
    }

    /**
     * removeIfHead pops the item only while it is still the head, so a completion never removes a
     * different item. The result callback still fires.
     */
    private void completeWork(WorkItem work) {
        handler.removeMessages(MSG_WORK_TIMEOUT);
        handler.removeMessages(MSG_WORK_IDLE);
        removeIfHead(work);
        if (work.isSuccess()) {
            work.source.sendResult(context);
        } else {
            work.source.onFail(context, false);
        }
        handler.sendEmptyMessage(MSG_WORK_IDLE);
    }

    private void timeoutWork(WorkItem work) {
        handler.removeMessages(MSG_WORK_IDLE);
        removeIfHead(work);
        work.source.onFail(context, true);
        handler.sendEmptyMessage(MSG_WORK_IDLE);
    }


    public boolean isOverlayVisible() {
        boolean result = false;
        if (overlay != null) {
            result = overlay.isVisible();
        }
        return result;
    }


    @Override
    public boolean handleMessage(Message msg) {
        WorkItem work = (WorkItem) msg.obj;
        // Timeout and done messages carry the item they were sent for. They act only if that item
        // is still the head, which drops late messages for items that already ended.
        if (msg.what == MSG_WORK_TIMEOUT) {

            WorkItem current = peek();
            if (work == current) {
                timeoutWork(current);
            }

        } else if (msg.what == MSG_WORK_DONE) {

            WorkItem current = peek();
            if (work == current) {
                completeWork(current);
            }

        } else if (msg.what == MSG_CHECK_OVERLAY) {

            // The overlay is hidden and listeners are told that work stopped only if the queue is
            // still empty 1 s after going idle. Activating a new item removes this message.
            WorkItem current = peek();
            if (current == null) {
                if (overlay != null) {
                    overlay.hide();
                }
                TopActivityAccessibility.getInstance().notifyListeners(false);
            }

        } else {

            // MSG_WORK_IDLE and MSG_NEW_WORK share this path. New work is appended, and the head
            // is activated only once; its timeout starts at activation.
            if (msg.what == MSG_NEW_WORK) {
                if (work == null) {
                    throw new IllegalArgumentException("new work is null");
                }
                push(work);
            }

            WorkItem current = peek();
            if (current == null) {
                handler.sendEmptyMessageDelayed(MSG_CHECK_OVERLAY, 1000);
            } else {
                if (!current.isActivated()) {
                    Log.i("eng-acc-work", "handleMessage : ACTIVATE work - " + current);
                    handler.removeMessages(MSG_CHECK_OVERLAY);
                    if (current.source.isRequired()) {
                        overlay.show();
                    }
                    current.activate(this.context);
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_WORK_TIMEOUT, current), current.getTimeout());
                }
            }
        }

        // Returning false lets the Handler also run its own handleMessage, which does nothing by
        // default.
        return false;
    }

    /**
     * Per-item state: activated at most once and finished at most once. success has meaning only
     * after finish.
     */
    private static class WorkItem {
        private AccessibilityAgreement source;
        private boolean activated = false;
        private boolean finished = false;
        private boolean success = false;

        public WorkItem(AccessibilityAgreement source) {
            this.source = source;
        }

        public boolean isFinished() {
            return finished;
        }

        public void finish(boolean success) {
            this.finished = true;
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }

        public boolean isActivated() {
            return activated;
        }

        public void activate(Context context) {
            activated = true;
            source.onStart(context);
        }

        public int getTimeout() {
            return source.getTimeout();
        }

        @Override
        public String toString() {
            return "ww=[" + (isActivated() ? "A" : "X") + "," + getTimeout() + "," + source.getName() + "]";
        }
    }
}
