/*
 * Toggles a view's visibility: a click makes it INVISIBLE, and setActive shows it or removes it
 * from layout with GONE.
 */
package com.dornero.uvs.core.overlay.presentation;

import android.view.View;

public class TouchRegion implements View.OnClickListener {
    private View view;

    @Override
    public void onClick(View v) {
        view.setVisibility(View.INVISIBLE);
    }

    public void setActive(boolean visible) {
        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * The coordinates are not consulted, so any point counts while the view is VISIBLE.
     */
    public boolean contains(int x, int y) {
        return view.getVisibility() == View.VISIBLE;
    }
}
