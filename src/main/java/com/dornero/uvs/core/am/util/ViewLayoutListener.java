/*
 * Reports a ViewGroup's window-relative bounds to a callback after each global layout pass.
 * register() attaches to the view's tree observer. unregister() detaches and clears both
 * references, after which onGlobalLayout returns without calling back.
 */
package com.dornero.uvs.core.am.util;

import android.graphics.Rect;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class ViewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface BoundsCallback {
        void onBoundsChanged(ViewGroup view, Rect bounds);
    }

    ViewGroup view;
    BoundsCallback listener;
    int[] windowLocation = new int[2];

    public ViewLayoutListener(ViewGroup view, BoundsCallback listener) {
        this.view = view;
        this.listener = listener;
    }

    public void register() {
        view.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void unregister() {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        listener = null;
        view = null;
    }

    @Override
    public void onGlobalLayout() {
        // The fields are read into locals once, so the null check and the calls below use the same
        // references.
        BoundsCallback listener = this.listener;
        ViewGroup view = this.view;
        if ((view == null) || (listener == null)) {
            return;
        }

        view.getLocationInWindow(windowLocation);
        int x = windowLocation[0];
        int y = windowLocation[1];
        int w = view.getWidth();
        int h = view.getHeight();
        // The right and bottom edges are exclusive. For example, a view at (10, 20) sized 100x50
        // gives Rect(10, 20, 110, 70).
        listener.onBoundsChanged(view, new Rect(x, y, x + w, y + h));
    }
}
