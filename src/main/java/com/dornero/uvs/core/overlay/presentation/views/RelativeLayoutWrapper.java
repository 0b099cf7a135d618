/*
 * Relative layout that tells a single listener after each layout pass and hit-tests points against
 * the global visible rects of its visible direct children. A hidden wrapper never reports a hit.
 */
package com.dornero.uvs.core.overlay.presentation.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class RelativeLayoutWrapper extends RelativeLayout implements HitTestable {

    private LayoutListener layoutListener;
    private Rect childRect = new Rect();

    public void setLayoutListener(LayoutListener l) {
        layoutListener = l;
    }

    public RelativeLayoutWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayoutWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface LayoutListener {
        void onLaidOut(RelativeLayoutWrapper view);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The listener is read once into a local and called after super places the children; any
        // exception it throws is printed and does not interrupt layout.
        super.onLayout(changed, left, top, right, bottom);
        try {
            LayoutListener cb = layoutListener;
            if (cb != null) {
                cb.onLaidOut(this);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Children that are not VISIBLE, including INVISIBLE ones that still take up space, are
     * skipped, so a point over them counts as a miss.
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
            view.getGlobalVisibleRect(childRect);
            if (childRect.contains(x, y)) {
                return true;
            }
        }
        return false;
    }

}
