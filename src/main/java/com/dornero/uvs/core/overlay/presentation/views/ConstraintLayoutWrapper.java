/*
 * Constraint layout that tells a single listener each time it is laid out and can report whether a
 * point falls on one of its visible children. DisplayPresentation can use it as its root for hit
 * testing.
 */
package com.dornero.uvs.core.overlay.presentation.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

public class ConstraintLayoutWrapper extends ConstraintLayout implements HitTestable {

    private Rect childRect = new Rect();
    private LayoutListener layoutListener;

    public ConstraintLayoutWrapper(Context context) {
        super(context);
    }

    public ConstraintLayoutWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConstraintLayoutWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface LayoutListener {
        void onLaidOut(ConstraintLayoutWrapper view);
    }

    public void setLayoutListener(LayoutListener l) {
        layoutListener = l;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The listener runs after the children are placed, so their positions are final; an
        // exception from it is printed and swallowed, so layout completes.
        super.onLayout(changed, left, top, right, bottom);
        try {
            LayoutListener cb = layoutListener;
            if (cb != null) {
                cb.onLaidOut(this);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Returns true if the point lies inside the global visible rect of any visible direct child.
     * Rect.contains includes the left and top edges but not the right and bottom, so for a child
     * at (0,0,100,50), (10,10) is a hit and (100,10) is not.
     */
    @Override
    public boolean hitTest(final int x, final int y) {
        if (this.getVisibility() != View.VISIBLE) {
            return false;
        }

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            if (view.getVisibility() != View.VISIBLE) {
                continue;
            }
            // The coordinates are global, so x and y must be in that space too; childRect is
            // overwritten on each call.
            view.getGlobalVisibleRect(childRect);
            if (childRect.contains(x, y)) {
                return true;
            }
        }
        return false;
    }

}
