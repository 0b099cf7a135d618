package com.dornero.uvs.core.accessibility;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;

public interface AccessibilityAgreement {
    void onStart(Context context);
    boolean isRequired();
    int getTimeout();
    String getName();
    /**
     * Return codes read by WorkScheduler: 2 means running, 0 failed (onFail), 3 done (sendResult).
     * Other codes are ignored.
     */
    int checkEvent(AccessibilityEvent event);
    void sendResult(Context context);
    void onFail(Context context, boolean timeout);

}
