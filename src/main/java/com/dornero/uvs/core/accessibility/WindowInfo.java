package com.dornero.uvs.core.accessibility;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.ArrayDeque;

/**
 * One window of an AccessibilityRecord snapshot, linked to the next window in getWindows order.
 * Types are AccessibilityWindowInfo's, -1 when not known. The analyzer marks windows removed or
 * hidden; the others are active. Instances come from obtain() and go back with recycle().
 */
public class WindowInfo {
    private static final ArrayDeque<WindowInfo> pool = new ArrayDeque<>();

    private WindowInfo next;
    private String pkg;
    private String activity;
    private final Rect bounds = new Rect();
    private int type = -1;
    private int id = -1;
    private int layer = 0;
    private boolean pip = false;
    private boolean removed = false;
    private boolean hidden = false;

    public static WindowInfo obtain() {
        synchronized (pool) {
            WindowInfo w = pool.poll();
            return (w != null) ? w : new WindowInfo();
        }
    }

    /**
     * Recycles this window and every window linked after it.
     */
    public void recycle() {
        for (WindowInfo w = this; w != null; ) {
            WindowInfo n = w.next;
            w.next = null;
            w.pkg = null;
            w.activity = null;
            w.bounds.setEmpty();
            w.type = -1;
            w.id = -1;
            w.layer = 0;
            w.pip = false;
            w.removed = false;
            w.hidden = false;
            synchronized (pool) {
                pool.push(w);
            }
            w = n;
        }
    }

    /**
     * @return a copy of this window and of every window linked after it
     */
    public WindowInfo copyChain() {
        WindowInfo head = null;
        WindowInfo tail = null;
        for (WindowInfo w = this; w != null; w = w.next) {
            WindowInfo c = obtain();
            c.pkg = w.pkg;
            c.activity = w.activity;
            c.bounds.set(w.bounds);
            c.type = w.type;
            c.id = w.id;
            c.layer = w.layer;
            c.pip = w.pip;
            c.removed = w.removed;
            c.hidden = w.hidden;
            if (tail != null) tail.next = c; else head = c;
            tail = c;
        }
        return head;
    }

    public WindowInfo getNext() {
        return next;
    }

    public void setNext(WindowInfo next) {
        this.next = next;
    }

    /**
     * @return the next window after this one that is active, or null
     */
    public WindowInfo nextVisible() {
        WindowInfo w = next;
        while (w != null && !w.isActive()) {
            w = w.next;
        }
        return w;
    }

    /**
     * Puts the active windows from this one on into buffer, as many as it holds.
     *
     * @return how many were put
     */
    public int collectActive(WindowInfo[] buffer) {
        int count = 0;
        for (WindowInfo w = this; w != null && count < buffer.length; w = w.next) {
            if (w.isActive()) {
                buffer[count++] = w;
            }
        }
        return count;
    }

    public void updateActivity(String pkg, String activity) {
        this.pkg = pkg;
        this.activity = activity;
    }

    public String getPackage() {
        return pkg;
    }

    public String getActivity() {
        return activity;
    }

    /**
     * @return the bounds in screen, which callers fill and change in place
     */
    public Rect getBounds() {
        return bounds;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLayer() {
        return layer;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public void setPip(boolean pip) {
        this.pip = pip;
    }

    public void markRemoved() {
        removed = true;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isActive() {
        return !removed && !hidden;
    }

    public boolean isApplication() {
        return type == AccessibilityWindowInfo.TYPE_APPLICATION;
    }

    public boolean isPipApplication() {
        return pip && isApplication();
    }

    public boolean isInputMethod() {
        return type == AccessibilityWindowInfo.TYPE_INPUT_METHOD;
    }

    public boolean isSystem() {
        return type == AccessibilityWindowInfo.TYPE_SYSTEM;
    }

    public boolean isSplitDivider() {
        return type == AccessibilityWindowInfo.TYPE_SPLIT_SCREEN_DIVIDER;
    }

    /**
     * Accessibility overlays float over the other windows.
     */
    public boolean isFloating() {
        return type == AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY;
    }

    public boolean isUnknown() {
        return type == -1;
    }

    public boolean isAtTop() {
        return bounds.top == 0;
    }

    public String toShortString() {
        return "[" + id + "," + type + "," + layer + "," + pkg + "," + bounds.toShortString() + "]";
    }

    @Override
    public String toString() {
        return "WindowInfo[id=" + id + ", type=" + type + ", layer=" + layer + ", pkg=" + pkg
                + ", act=" + activity + ", bounds=" + bounds.toShortString() + (pip ? ", pip" : "")
                + (removed ? ", removed" : "") + (hidden ? ", hidden" : "") + "]";
    }
}
