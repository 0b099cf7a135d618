/*
 * Holds an accessibility event mask and turns event-type and window-type constants into short
 * labels for logs. The constructor ORs the window-state and windows-changed types into the mask.
 * The two static lookups are plain switches that return a default label for any value they don't
 * list.
 */
package com.dornero.uvs.core.accessibility;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityWindowInfo;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class EventMask {
    private boolean enabled = false;
    private int eventMask;

    public EventMask() {
        // eventMask starts at 0, so after these two ORs it holds exactly the two window-related
        // event bits and no other type.
        eventMask|=AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        eventMask|=AccessibilityEvent.TYPE_WINDOWS_CHANGED;
    }

    /**
     * The switch matches exact values, so only notification, window-state and windows-changed
     * types get a name. Any other type, including several type bits combined into one value,
     * yields "UNKNOWN".
     */
    public static String eventTypeName(int eventType) {
        String eventName = "UNKNOWN";
        switch(eventType) {
            case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                eventName = "NOTIFICATION";
                break;
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                eventName = "WINDOWS_STATE";
                break;
            case AccessibilityEvent.TYPE_WINDOWS_CHANGED:
                eventName = "WINDOWS";
                break;
        }
        return eventName;
    }
    /**
     * The labels are padded to six characters so that log columns line up; any window type not
     * listed yields "?UNDEF".
     */
    public static String eventSourceName(int source) {
        String srcName = "?UNDEF";
        switch(source) {
            case AccessibilityWindowInfo.TYPE_APPLICATION:
                srcName = "   APP";
                break;
            case AccessibilityWindowInfo.TYPE_INPUT_METHOD:
                srcName = " INPUT";
                break;
            case AccessibilityWindowInfo.TYPE_SYSTEM:
                srcName = "SYSTEM";
                break;
            case AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY:
                srcName = "OVRLAY";
                break;
            case AccessibilityWindowInfo.TYPE_SPLIT_SCREEN_DIVIDER:
                srcName = "SCRDIV";
                break;
        }
        return srcName;
    }
}
