/*
 * Static helpers for the accessibility code: one collapses the notification shade by calling a
 * hidden system service through reflection, one maps window type constants to single letters for
 * logs, and one compares strings that may be null. The methods share no state and need no
 * particular call order.
 */
package com.dornero.uvs.core.accessibility;

import android.content.Context;
import android.os.Build;
import android.view.accessibility.AccessibilityWindowInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StatusBarHelper {

    /**
     * Collapses the notification shade through StatusBarManager by reflection. It does nothing on
     * Android 12 (S) and later. The method name depends on SDK level: collapsePanels above 16,
     * collapse otherwise.
     */
    public static void collapseStatusBar(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // The object returned for the "statusbar" service name is the receiver that the
            // reflected collapse method is invoked on below.
            Object statusBarService = context.getSystemService("statusbar");
            Class<?> statusBarManager = null;

            try {
                // The class is looked up by name, so this code builds without compile-time access
                // to it.
                statusBarManager = Class.forName("android.app.StatusBarManager");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            Method collapseStatusBar = null;

            try {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    collapseStatusBar = statusBarManager.getMethod("collapsePanels");
                } else {
                    collapseStatusBar = statusBarManager.getMethod("collapse");
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            // Turning off access checks lets the invoke below reach the method even if normal Java
            // access rules would block it.
            collapseStatusBar.setAccessible(true);
            try {
                // The method takes no arguments. Each failure is only printed, so callers never
                // see an exception from the invocation.
                collapseStatusBar.invoke(statusBarService);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One-letter window type code for compact logs. Unknown types give "?".
     */
    public static String getModeCode(int mode) {
        String code = "?";
        // For example, TYPE_SYSTEM yields "S", while any type outside these five cases keeps the
        // default "?".
        switch(mode) {
            case AccessibilityWindowInfo.TYPE_APPLICATION: code = "A"; break;
            case AccessibilityWindowInfo.TYPE_INPUT_METHOD: code = "I"; break;
            case AccessibilityWindowInfo.TYPE_SYSTEM: code = "S"; break;
            case AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY: code = "O"; break;
            case AccessibilityWindowInfo.TYPE_SPLIT_SCREEN_DIVIDER: code = "D"; break;
        }

        return code;
    }

    /**
     * Null-aware string equality. Two nulls are equal, and null never equals a non-null string.
     */
    static boolean equalsNullable(String s1, String s2) {
        boolean equal = false;
        if ( s1 == null && s2 == null ) equal = true;
        else if ( s1 == null && s2 != null ) equal = false;
        else if ( s2 == null && s1 != null ) equal = false;
        else {
            // Both strings are non-null here, so ordinary equals decides.
            equal = s1.equals(s2);
        }
        return equal;
    }

}
