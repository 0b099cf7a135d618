package com.dornero.uvs.core.accessibility;

import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityWindowInfo;

/**
 * Maps event and window type constants to labels for logs. eventMask combines the two window event
 * types that EventParser turns into snapshots.
 */
public class EventDescriber {
    private boolean enabled = false;
    private int eventMask;

    public EventDescriber() {

        this.eventMask |= AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        this.eventMask |= AccessibilityEvent.TYPE_WINDOWS_CHANGED;

    }

    public static String eventTypeName(int type) {
        switch (type) {
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                return "WINDOWS_STATE";
            case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                return "NOTIFICATION";
            case AccessibilityEvent.TYPE_WINDOWS_CHANGED:
                return "WINDOWS";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Every label is six characters wide, so window lines in the logs stay aligned. Keep new
     * labels the same width.
     */
    public static String windowTypeName(int type) {
        switch (type) {
            case AccessibilityWindowInfo.TYPE_APPLICATION:
                return "   APP";
            case AccessibilityWindowInfo.TYPE_INPUT_METHOD:
                return " INPUT";
            case AccessibilityWindowInfo.TYPE_SYSTEM:
                return "SYSTEM";
            case AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY:
                return "OVRLAY";
            case AccessibilityWindowInfo.TYPE_SPLIT_SCREEN_DIVIDER:
                return "SCRDIV";
            default:
                return "?UNDEF";
        }
    }
}
