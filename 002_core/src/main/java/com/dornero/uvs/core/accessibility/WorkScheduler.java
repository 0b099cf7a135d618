/*
 * Runs AccessibilityWork items one at a time, in FIFO order, through a Handler. enqueue posts
 * MSG_NEW_WORK. handleMessage then appends the work, activates the head of the queue, shows the
 * overlay when the work's isActivated() is true, and arms a timeout. The head finishes through
 * onEvent results, an external onWorkResult or the timeout. Each path removes the head, calls
 * deactivate or finish on the work, and posts MSG_PROCESS_NEXT to start the next item. Once the
 * queue is empty, MSG_IDLE after one second hides the overlay and tells the service's listeners
 * that work has stopped.
 */
package com.dornero.uvs.core.accessibility;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.accessibility.AccessibilityEvent;

import java.util.LinkedList;

public class WorkScheduler implements Handler.Callback {
    /**
     * TIMEOUT, FINISH and IDLE have their own branches in handleMessage; every other code,
     * including NEW_WORK and PROCESS_NEXT, falls into the activation branch.
     */
    private final int MSG_NEW_WORK = 0;
    private final int MSG_PROCESS_NEXT = 1;
    private final int MSG_FINISH = 2;
    private final int MSG_TIMEOUT = 3;
    private final int MSG_IDLE = 4;

    private Context context;
    private Handler handler;
    /**
     * The first element is the active work; the rest wait their turn.
     */
    private LinkedList<ScheduledWork> queue = new LinkedList();
    private OverlayController overlay;

    public WorkScheduler(Context context) {
        this.context = context;
        // The Handler is bound to the looper of the thread that builds the scheduler, so every
        // message is handled on that thread.
        this.handler = new Handler(this);
        this.overlay = new OverlayController(context);
    }

    /**
     * Listeners are told that work has started right away, before the message is handled.
     * enqueueDelayed sends no such notice.
     */
    public void enqueue(AccessibilityWork work) {
        TopActivityAccessibility.getInstance().notifyListeners(true);
        ScheduledWork sw = new ScheduledWork(work);
        handler.sendMessage(handler.obtainMessage(MSG_NEW_WORK,sw));
    }

    public void enqueueDelayed(AccessibilityWork work, long delay) {
        ScheduledWork sw = new ScheduledWork(work);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_NEW_WORK, sw), delay);

    }

    /**
     * Only the head work sees events, and only until it has a result. Code 2 re-arms the timeout,
     * code 0 completes with result false and code 3 completes with result true. Other codes are
     * ignored, as are any codes from work that is not yet activated, although handleEvent is still
     * called for it.
     */
    public void onEvent(AccessibilityEvent event) {


        ScheduledWork active = peekCurrent();
        if ( active == null || active.hasResult() ) return;

        int result = active.work.handleEvent(event);

        if ( active.isActivated() ) {
            // 2: still running, 0: finished, 3: finished and deactivated
            if (result == 2 ) {
                scheduleTimeout(active);
            }
            else if (result == 0 ) {
                completeWork(active, false);
            }
            else if (result == 3 ) {
                completeWork(active, true);
            }
        }
    }

    private ScheduledWork peekCurrent() {
        return queue.peekFirst();
    }

    private void addToQueue(ScheduledWork sw) {
        queue.add(sw);
    }

    /**
     * Pops the head only if it is the given work, so a stale message for work that has already
     * left cannot remove its successor.
     */
    private boolean removeCurrent(ScheduledWork sw) {
        boolean res = false;
        ScheduledWork current = peekCurrent();
        if (current == sw) { queue.pollFirst(); res = true; }
        return res;
    }

    /**
     * The timeout is measured again from now, replacing any pending one.
     */
    private void scheduleTimeout(ScheduledWork sw) {
        ScheduledWork current = peekCurrent();
        if (current == sw) {
            handler.removeMessages(MSG_TIMEOUT);
            handler.sendMessageDelayed(handler.obtainMessage(MSG_TIMEOUT, current), current.getTimeout());
        }
    }

    /**
     * Records the result but delays the actual finish by 500 ms. Removing the pending TIMEOUT
     * stops the work from timing out during that delay. Because hasResult is now true, onEvent
     * ignores further events for this work.
     */
    private void completeWork(ScheduledWork sw, boolean deactivate) {

        handler.removeMessages(MSG_TIMEOUT);
        handler.removeMessages(MSG_PROCESS_NEXT);

        sw.setResult(deactivate);

        handler.sendMessageDelayed(handler.obtainMessage(MSG_FINISH, sw), 500);
    }

    /**
     * Accepted only for an activated head. It finishes the work at once, without the 500 ms delay.
     * A pending MSG_FINISH for the same work then finds a different head and is dropped.
     */
    public void onWorkResult(boolean isWorking) {
        ScheduledWork current = peekCurrent();
        if ( current == null || !current.isActivated() ) return;
        current.setResult(isWorking);
        finishCurrent(current);
    }

    /**
     * A true result calls deactivate and a false result calls finish with timeout false. For
     * example, event code 3 leads to completeWork(sw, true) and then to deactivate.
     */
    private void finishCurrent(ScheduledWork current) {

        handler.removeMessages(MSG_TIMEOUT);
        handler.removeMessages(MSG_PROCESS_NEXT);

        removeCurrent(current);
        if ( current.getResult() ) { current.work.deactivate(context); }
        else {current.work.finish(context, false);}

        handler.sendEmptyMessage(MSG_PROCESS_NEXT);
    }

    /**
     * A timeout always calls finish with true, whatever result was recorded, and then moves on to
     * the next work.
     */
    private void timeoutWork(ScheduledWork current) {
        handler.removeMessages(MSG_PROCESS_NEXT);

        removeCurrent(current);
        current.work.finish(context, true);

        handler.sendEmptyMessage(MSG_PROCESS_NEXT);
    }

    public boolean isOverlayVisible() {
        return (overlay != null)?overlay.isVisible():false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // PROCESS_NEXT and IDLE messages carry no object, so sw is null for them.
        ScheduledWork sw = (ScheduledWork)msg.obj;
        if ( msg.what == MSG_TIMEOUT ) {
            ScheduledWork current = peekCurrent();
            // TIMEOUT and FINISH act only if their work is still the head; otherwise they are
            // stale and ignored.
            if ( sw == current )
                timeoutWork(current);
        }
        else if ( msg.what == MSG_FINISH ) {
            ScheduledWork current = peekCurrent();

            if ( sw == current)
                finishCurrent(current);
        }
        else if ( msg.what == MSG_IDLE ) {
            // IDLE acts only if the queue is still empty. Activating new work also removes any
            // pending IDLE message.
            if ( peekCurrent() == null ) {
                if ( this.overlay != null ) { this.overlay.hide(); }
                TopActivityAccessibility.getInstance().notifyListeners(false);
            }
        }
        else {
            if ( msg.what == MSG_NEW_WORK ) {
                if (sw == null)throw new IllegalArgumentException("new work is null");
                addToQueue(sw);
            }

            ScheduledWork current = peekCurrent();
            // An empty queue schedules IDLE one second later. Repeated IDLE messages do no harm
            // because each one checks the queue again.
            if ( current == null ) {
                handler.sendEmptyMessageDelayed(MSG_IDLE,1000);
            }
            else {
                // If the head is already active, nothing happens here, so newly added work waits
                // in the queue.
                if ( !current.isActivated() ) {

                    android.util.Log.i("eng-acc-work","handleMessage : ACTIVATE work - "+current);
                    handler.removeMessages(MSG_IDLE);

                    if ( current.work.isActivated() ) { this.overlay.show(); }
                    current.activate(context);
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_TIMEOUT,current),current.getTimeout());
                }
            }
        }
        // Returning false lets the Handler's own handleMessage run as well, which does nothing for
        // a plain Handler.
        return false;
    }

    /**
     * Per-entry state. activated is set once, in activate(); hasResult and result are set by
     * completeWork or onWorkResult.
     */
    private static class ScheduledWork {
        private AccessibilityWork work;
        private boolean activated = false;
        private boolean hasResult = false;
        private boolean result = false;
        public ScheduledWork(AccessibilityWork work) { this.work = work; }

        public boolean hasResult() { return hasResult; }

        public void setResult(boolean result) {
            this.hasResult = true;
            this.result = result;
        }

        public boolean getResult() { return this.result; }
        public boolean isActivated() { return this.activated; }
        public void activate(Context context) {
            this.activated = true;
            work.activate(context);
        }
        public int getTimeout() {
            return work.getTimeout();
        }

        @Override
        public String toString() {
            // Prints "A" for activated or "X" otherwise, followed by the timeout and the work's
            // name.
            return new StringBuilder()
                    .append("ww=[")
                    .append(activated?"A":"X")
                    .append(",")
                    .append(getTimeout())
                    .append(",").append(work.getName())
                    .append("]")
                    .toString();
        }
    }
}
