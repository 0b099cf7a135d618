/*
 * A RelativeLayout that calls an optional listener after every layout pass and reports whether a
 * point lies on any visible direct child, ignoring its own background and padding.
 */
package com.dornero.uvs.core.am.presentation.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class RelativeLayoutWrapper extends RelativeLayout implements HitTestable {

    public void setLayoutListener(LayoutListener listener) {
        this.listener = listener;
    }

    private Rect visibleRect = new Rect();
    private LayoutListener listener;

    public RelativeLayoutWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayoutWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The listener runs after super.onLayout, so children already have their final positions;
        // its exceptions are caught and printed rather than propagated.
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
        boolean onView = false;
        if (getVisibility() == VISIBLE) {
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View subView = getChildAt(i);
                if (subView.getVisibility() == VISIBLE) {
                    // getGlobalVisibleRect overwrites the shared visibleRect with the child's
                    // visible part in global coordinates, so a clipped part of a child does not
                    // count as a hit.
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

        void onLaidOut(RelativeLayoutWrapper target);
    }
}
