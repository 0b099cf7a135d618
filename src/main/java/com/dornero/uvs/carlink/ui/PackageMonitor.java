/*
 * Turns package added, changed, removed and replaced broadcasts into PackageEvent values holding
 * the package name and action, and passes them to a single listener. While registered with no
 * listener, events are queued so a listener set later can replay them. Once needsSync is set,
 * queueing stops and the next listener gets one onReset call instead. register and unregister
 * ignore repeated calls. unregister sets needsSync, since any events that arrive while
 * unregistered are never seen.
 */
package com.dornero.uvs.carlink.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.LinkedList;
import java.util.List;

/**
 * A helper class to monitor package additions, changes, removals and replacements via BroadcastReceiver
 */
public class PackageMonitor extends BroadcastReceiver {

    public static class PackageEvent {
        private String packageName;
        private String action;

        public PackageEvent(String packageName, String action) {
            this.packageName = packageName;
            this.action = action;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getAction() {
            return action;
        }

        @Override
        public String toString() {
            return packageName + " - " + action;
        }
    }

    public interface PackageListener {
        /**
         * Called when the listener is attached and the queued events can not be replayed.
         */
        public void onReset();

        /**
         * Notifies a change of Package List
         * @param event event data
         */
        public void onPackageEvent(PackageEvent event);
    }

    private Context context;
    private boolean registered = false;
    /**
     * True when the queue cannot stand for the full history: at start, after unregister, or once
     * more than five events were queued. setListener clears it after calling onReset.
     */
    private boolean needsSync = true;
    private PackageListener listener;
    private List<PackageEvent> pendingEvents = new LinkedList<PackageEvent>();

    public PackageMonitor(Context context) {
        this.context = context;
    }

    public void register() {

        if (registered) return;

        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // These broadcasts carry a package: URI, so the filter matches them only with this scheme.
        // onReceive reads the name from that URI.
        filter.addDataScheme("package");
        context.registerReceiver(this, filter);

        registered = true;
    }

    public void unregister() {

        if (registered == false)
            return;

        context.unregisterReceiver(this);

        registered = false;
        needsSync = true;
    }

    /**
     * Removes nothing itself. When the sixth event is queued it sets needsSync, and the next
     * listener then gets onReset and the queue is dropped.
     */
    private void trimPendingEvents() {
        if (pendingEvents.size() > 5) {
            needsSync = true;
        }
    }

    /**
     * Passing null only detaches the listener, and events queue again. A non-null listener gets
     * either one onReset with the queue cleared, or every queued event in arrival order followed
     * by an empty queue.
     */
    public void setListener(PackageListener listener) {

        this.listener = listener;
        if (this.listener != null) {
            if (needsSync) {
                this.listener.onReset();
                pendingEvents.clear();
                needsSync = false;
            } else if (pendingEvents.size() > 0) {
                for (PackageEvent entry : pendingEvents) {
                    this.listener.onPackageEvent(entry);
                }

                pendingEvents.clear();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // For a data URI of "package:a.b" the scheme-specific part is "a.b".
        String pkgName = intent.getData().getSchemeSpecificPart();

        PackageEvent event = new PackageEvent(pkgName, action);

        if (this.listener != null) {
            this.listener.onPackageEvent(event);
        } else {
            // Once a sync is due the event is dropped, because the next listener gets onReset in
            // place of a replay.
            if (needsSync == false) {
                pendingEvents.add(event);
                trimPendingEvents();
            }
        }
    }
}
