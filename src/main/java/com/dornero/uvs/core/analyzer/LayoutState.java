/*
 * Wraps one analysis result: a ScreenLayout of window components, the DisplayLayout node it was
 * measured on, and a validity flag with a ReasonCode. Instances come from a static free list
 * guarded by sPoolLock, or are built new when that list is empty. obtainCopy takes such an
 * instance and copies only the component layout into it. updateLayout and clipLayout delegate to
 * the ScreenLayout and need a node set first.
 */
package com.dornero.uvs.core.analyzer;

import com.dornero.uvs.core.accessibility.DisplayLayout;

public class LayoutState {
    public enum ReasonCode {
        NONE,
        MULTIPLE_PIP,
        TESTMODE,
        TOO_LARGE_AREA_OUT_OF_SCREEN,
        NULL_PKG,
        SCREEN_NULL,
        NO_APP,
        INVALID_MULTI_APP,
        NULL_NODE,
        INVALID_SCREEN_SIZE,
        INVALID_STATUS
    }

    private static final Object sPoolLock = new Object();
    private static LayoutState sPool;

    private static int sPoolSize = 0;

    private LayoutState nextInPool;

    private boolean valid = true;
    private ReasonCode reason = ReasonCode.NONE;

    private boolean flag = false;

    private DisplayLayout node = null;

    private ScreenLayout layout = null;
    private boolean recycled;

    public LayoutState() {
        layout = new ScreenLayout();
    }

    private void copyLayoutFrom(LayoutState src) {
        layout.copyFrom(src.layout);
    }

    public LayoutState copy() {
        return obtainCopy(this);
    }

    /**
     * Status, reason and node are not copied, so a reused pooled instance keeps whatever values it
     * held before for them.
     */
    public static LayoutState obtainCopy(LayoutState src) {
        LayoutState n = obtain();
        n.copyLayoutFrom(src);
        return n;
    }

    public static LayoutState obtain() {
        synchronized (sPoolLock) {
            LayoutState m;

            // Pops the head of the free list; clearing nextInPool detaches it from the rest of the
            // list.
            if (sPool != null) {
                m = sPool;
                sPool = sPool.nextInPool;
                sPoolSize--;
                m.nextInPool = null;
                m.recycled = false;
                return m;
            } else {
                return new LayoutState();
            }
        }
    }

    public DisplayLayout getNode() {
        return node;
    }

    public void setNode(DisplayLayout node) {
        this.node = node;
    }

    /**
     * Sorts the applications, fits them to the node's screen and sorts popups by layer. A null
     * node throws.
     */
    public void updateLayout() {
        layout.updateForNode(node);
    }
    public void clipLayout() {
        layout.clipToScreen(node);
    }

    public ScreenLayout getLayout() {
        return layout;
    }

    public WindowInfo getComponent(int layer) {
        return layout.findComponent(layer);
    }

    public boolean isValid() {
        return valid;
    }

    public void setStatus(boolean valid, ReasonCode reason) {
        this.valid = valid;
        this.reason = reason;
    }

    public ReasonCode getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "sci=[" + layout + "]";
    }

    public void setLayout(ScreenLayout layout) {
        this.layout = layout;
    }
}
