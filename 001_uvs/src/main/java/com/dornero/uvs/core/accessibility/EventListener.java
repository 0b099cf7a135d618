package com.dornero.uvs.core.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/**
 * Turns accessibility events into AccessRecord snapshots and delivers them to a single
 * SnapshotListener.
 */
public interface EventParser {

    public static interface SnapshotListener {
        void onSnapshot(AccessRecord snapshot, boolean result);
    }

    public void parseEvent(AccessibilityEvent event, AccessibilityService service);
    public void setListener(SnapshotListener listener);
}
