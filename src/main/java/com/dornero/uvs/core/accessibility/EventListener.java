package com.dornero.uvs.core.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/**
 * Turns accessibility events into AccessibilityRecord snapshots and delivers them to a single
 * Callback.
 */
public interface EventListener {

    public static interface Callback {
        void onAccessibilityEvent(AccessibilityRecord snapshot, boolean result);
    }

    public void onEvent(AccessibilityEvent event, AccessibilityService service);
    public void setCallback(Callback listener);
}
