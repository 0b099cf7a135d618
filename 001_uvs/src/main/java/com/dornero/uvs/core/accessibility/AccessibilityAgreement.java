package com.dornero.uvs.core.accessibility;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;

public interface AccessibilityWork {
    void activate(Context context);
    boolean isActivated();
    int getTimeout();
    String getName();
    /**
     * Return codes read by WorkScheduler: 2 means running, 0 finished, 3 finished-and-deactivate.
     * Other codes are ignored.
     */
    int handleEvent(AccessibilityEvent event);
    void deactivate(Context context);
    void finish(Context context, boolean timeout);

}
