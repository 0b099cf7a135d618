/*
 * Receives accessibility records from an EventListener, passes window-state records straight to an
 * optional EventCallback, and queues every record for a background worker thread. The worker sends
 * window-state and windows-changed records to the composition analyzer in handlers[1], which is
 * given this object as its listener and reports back through onNodeChanged. Valid layouts, and any
 * test record, are broadcast to the registered ResultListeners, and the last valid layout is kept
 * for listeners that join later. attach starts the worker and registers with the service, and
 * detach undoes both.
 */
package com.dornero.uvs.core.analyzer;

import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.dornero.uvs.core.accessibility.AccessibilityRecord;
import com.dornero.uvs.core.accessibility.EventListener;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class LayoutAnalyzer implements EventListener.Callback, AnalyzerContract.Callback {
    /**
     * Guards listeners and lastLayout, which are touched both by the worker side through
     * onNodeChanged and by callers of addListener and removeListener.
     */
    private final Object lock = new Object();
    private List<ResultListener> listeners = new LinkedList<>();

    private EventCallback callback = null;

    private EventWorker worker = null;
    private EventListener service = null;
    /**
     * Holds the last layout reported as valid. It starts as a pooled empty state, so a listener
     * added before any analysis still receives an initial result.
     */
    private LayoutState lastLayout = LayoutState.obtain();

    /**
     * Only slot 1 is filled, with the composition analyzer, and processEvent reads only that slot.
     */
    private AnalyzerContract.Analyzer[] handlers = new AnalyzerContract.Analyzer[2];

    public LayoutAnalyzer() {
        handlers[1] = new CompositionAnalyzer();
        // Registering this object as the analyzer's listener is how analysis results reach
        // onNodeChanged.
        handlers[1].setListener(this);
    }


    /**
     * Can be called again to swap services. The old service's callback is cleared before the new
     * one is set, and a null service just unregisters the old one. The worker is created only when
     * none exists, so it is kept across repeated attach calls.
     */
    public void attach(EventListener service, EventCallback callback) {
        this.callback = callback;

        if (worker == null) {
            worker = new EventWorker();
            worker.startWorker();
        }
        if (this.service != null && this.service != service) {
            this.service.setCallback(null);
        }
        this.service = service;
        if (this.service != null) {
            this.service.setCallback(this);
        }
    }

    /**
     * The service is unregistered first and the worker stopped second. stopWorker joins the thread
     * and recycles whatever is still queued. After worker is nulled, later events are recycled
     * directly in onAccessibilityEvent, and the next attach builds a new thread, since a Thread
     * can be started only once.
     */
    public void detach() {
        if (service != null) {
            service.setCallback(null);
            service = null;
        }
        if (worker != null) {
            worker.stopWorker();
            worker = null;
        }
        callback = null;
    }


    @Override
    public void onNodeChanged(LayoutState lts, AccessibilityRecord info) {
        synchronized (lock) {
            // Test records are broadcast even with an invalid layout. Only a valid layout replaces
            // lastLayout, so late listeners are sent only states that were valid when stored.
            if (info.isTest() || lts.isValid()) {
                dispatchResult(null, lts, info);
            }
            if (lts.isValid()) {
                lastLayout = lts;
            }
        }
    }

    /**
     * A null listener means every registered listener is called, in the order they were added;
     * otherwise only l is called. Listeners run while the lock is held, so addListener and
     * removeListener on another thread wait until they return.
     */
    public void dispatchResult(ResultListener l, LayoutState sic, AccessibilityRecord info) {
        synchronized (lock) {
            if (l == null) {
                ListIterator<ResultListener> it;
                it = listeners.listIterator();
                if (listeners.size() > 0) {
                    for (; it.hasNext(); ) {
                        it.next().onResult(sic, info);
                    }
                } else {
                    Log.e("scr-comp-anal", "No listener");
                }
            } else {
                l.onResult(sic, info);
            }
        }
    }

    /**
     * Registration is by identity, so adding the same object again is ignored and nothing is
     * resent. A new listener is sent lastLayout at once with a null record, so it must accept a
     * null AccessibilityRecord.
     */
    public synchronized void addListener(ResultListener listener) {
        synchronized (lock) {
            ListIterator<ResultListener> it;
            it = listeners.listIterator();
            while (it.hasNext()) {
                ResultListener rl = it.next();
                if (rl == listener) {
                    return;
                }
            }
            listeners.add(listener);

            dispatchResult(listener, lastLayout, null);
        }
    }

    /**
     * Removes the first identity match only; a listener that was never added is ignored.
     */
    public synchronized void removeListener(ResultListener listener) {
        synchronized (lock) {
            ListIterator<ResultListener> it;
            it = listeners.listIterator();
            while (it.hasNext()) {
                ResultListener rl = it.next();
                if (rl == listener) {
                    it.remove();
                    return;
                }
            }
        }
    }

    public interface EventCallback {
        void onEvent(AccessibilityRecord info);
    }

    public interface ResultListener {
        // new layout information is obtained
        void onResult(LayoutState scic, AccessibilityRecord info);
    }

    private void recycleEvent(AccessibilityRecord event) {
        event.recycle();
    }
    /**
     * Background thread that takes records from a bounded queue filled by onAccessibilityEvent and
     * runs processEvent on each.
     */
    private class EventWorker extends Thread {
        private LinkedBlockingDeque<AccessibilityRecord> queue = null;

        private volatile boolean running = false;
        /**
         * Queue capacity. Once 20 records are waiting, enqueue blocks the caller for up to
         * QUEUING_MAX_WAIT ms before dropping the record.
         */
        private static final int CELL_LIMIT = 20;
        private static final int QUEUING_MAX_WAIT = 3000;// ms
        /**
         * A reused queue is drained so stale records are not replayed. running is set before start
         * so that records offered before run begins are accepted.
         */
        public void startWorker() {
            if (queue == null) {
                queue = new LinkedBlockingDeque<>(CELL_LIMIT);
            } else {
                drainQueue();
            }
            running = true;
            start();
        }

        /**
         * Clearing running first makes enqueue recycle new records instead of queuing them. The
         * interrupt ends the blocking take in run, and join waits for any processEvent in progress
         * before the leftovers are drained.
         */
        public void stopWorker() {
            running = false;
            interrupt();
            try {
                join();
            } catch (InterruptedException e) {

            }
            drainQueue();
        }

        private void drainQueue() {
            LinkedBlockingDeque<AccessibilityRecord> q = queue;
            if (q != null) {
                for (; ; ) {
                    AccessibilityRecord n = q.pollFirst();
                    if (n == null) {
                        break;
                    }
                    recycleEvent(n);
                }
            }
        }

        /**
         * Runs on the caller's thread, so a full queue stalls event delivery for up to three
         * seconds. A record that is not queued is recycled here, because the worker will never see
         * it.
         */
        public void enqueue(AccessibilityRecord info) {
            try {
                if (running) {
                    boolean enqueued =
                            queue.offer(info, QUEUING_MAX_WAIT, TimeUnit.MILLISECONDS);
                    if (!enqueued) {
                        Log.e("scr-comp-anal.RT", "Q is full");
                        recycleEvent(info);
                    }
                } else {
                    recycleEvent(info);
                }
            } catch (IllegalStateException ex) {

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            AccessibilityRecord info = null;
            while (true) {
                // interrupted() also clears the flag. An interrupt that arrives while processEvent
                // runs is caught here, before the next take.
                if (interrupted()) {
                    break;
                }
                try {
                    info = queue.take();
                    processEvent(info);
                    continue;
                } catch (InterruptedException ex) {
                    break;
                }
            }
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityRecord event, boolean isStartEvent) {
        // Fields are read into locals because detach may null them from another thread between the
        // check and the call. The callback sees the record before it is queued, and the worker
        // recycles the same record later, so the callback should not keep it.
        EventCallback cb = callback;
        if (cb != null && event.getType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            cb.onEvent(event);
        }
        EventWorker w = worker;
        if (w != null) {
            w.enqueue(event);
        } else {
            recycleEvent(event);
        }
    }

    private void processEvent(AccessibilityRecord info) {
        int t = info.getType();

        // Records of other types are only recycled. The record is recycled right after analyze
        // returns, so the analyzer must not keep it.
        if(t==AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || t==AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
            AnalyzerContract.Analyzer h = handlers[1];
            h.analyze(info);
        }
        recycleEvent(info);
    }
}
