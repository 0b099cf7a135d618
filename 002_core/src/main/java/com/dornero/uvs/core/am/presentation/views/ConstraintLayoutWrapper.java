/*
 * A ConstraintLayout that tells an optional listener after each layout pass and reports whether a
 * global screen point falls on any of its visible direct children.
 */
package com.dornero.uvs.core.am.presentation.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

public class ConstraintLayoutWrapper extends ConstraintLayout implements HitTestable {

    private Rect visibleRect = new Rect();
    private LayoutListener listener;

    public ConstraintLayoutWrapper(Context context) {
        super(context);
    }

    public ConstraintLayoutWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConstraintLayoutWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLayoutListener(LayoutListener l) {
        this.listener = l;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Exceptions thrown by the listener are caught and printed, so a failing callback cannot
        // abort the layout pass.
        try {
            if (listener != null) {
                listener.onLaidOut(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hitTest(int x, int y) {
        // Returns false when this layout is not VISIBLE; the loop stops at the first visible child
        // whose global visible rect contains the point. Rect.contains excludes the right and
        // bottom edges: for a child at (10,10)-(50,50), (20,20) hits but (50,20) does not.
        boolean onView = false;
        if (getVisibility() == View.VISIBLE) {
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View subView = getChildAt(i);
                if (subView.getVisibility() == View.VISIBLE) {
                    subView.getGlobalVisibleRect(visibleRect);
                    if (visibleRect.contains(x, y)) {
                        onView = true;
                        break;
                    }
                }
            }
        }
        return onView;
    }

    public interface LayoutListener {

        void onLaidOut(ConstraintLayoutWrapper target);
    }
}
