/*
 * Reports a ViewGroup's window-relative bounds to a callback after every global layout pass
 * between register() and unregister().
 */
package com.dornero.uvs.core.am.util;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class GlobalLayoutWatcher implements ViewTreeObserver.OnGlobalLayoutListener {
    public interface LayoutCallback {
        void onLayoutChanged(ViewGroup viewGroup, Rect frame);
    }

    ViewGroup viewGroup;
    LayoutCallback listener;
    /**
     * Reused on every pass.
     */
    int[] location = new int[2];

    public GlobalLayoutWatcher(ViewGroup viewGroup, LayoutCallback listener) {
        this.viewGroup = viewGroup;
        this.listener = listener;
    }

    public void register() {
        viewGroup.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void unregister() {
        viewGroup.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // Clearing the fields turns any later callback into a no-op through the null check below.
        // A second unregister() would dereference the nulled group.
        listener = null;
        viewGroup = null;
    }

    @Override
    public void onGlobalLayout() {
        LayoutCallback callback = listener;
        if (viewGroup != null && callback != null) {
            viewGroup.getLocationInWindow(location);

            int x = location[0];
            int y = location[1];
            int width = viewGroup.getWidth();
            int height = viewGroup.getHeight();

            // Example: at window position (100, 50) with size 300x200, the reported rect is (100,
            // 50, 400, 250).
            callback.onLayoutChanged(viewGroup, new Rect(x, y, x + width, y + height));
        }
    }
}
