/*
 * Shows one drawable in every state and tints it with a fixed color while the view is disabled.
 * onStateChange decides from the incoming state set whether to apply or clear the color filter,
 * then lets StateListDrawable pick the matching child.
 */
package com.dornero.uvs.carlink.util;

import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class DisabledTintDrawable extends StateListDrawable {

    private static final String TAG = DisabledTintDrawable.class.getSimpleName();
    private int tintColor;

    /**
     * tintColor is the ARGB tint color, applied with SRC_ATOP.
     */
    public DisabledTintDrawable(Drawable drawable, int tintColor) {
        this.tintColor = tintColor;
        // StateListDrawable takes the first state set that matches, so the disabled entry must
        // come before the empty set, which matches every state.
        addState(new int[]{-android.R.attr.state_enabled}, drawable.mutate());
        addState(new int[]{}, drawable.mutate());
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        // Starts true and is cleared only when state_enabled is present, so an empty state set
        // counts as disabled.
        boolean disabled = true;
        for (int state : stateSet) {
            if (state == android.R.attr.state_enabled) {
                disabled = false;
            }
        }

        if (disabled) {
            super.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
        }
        else {
            // Each frame of an AnimationDrawable child also has its filter cleared, so no frame
            // keeps the tint once enabled.
            super.clearColorFilter();

            Drawable drawable = getCurrent();
            if (drawable instanceof AnimationDrawable) {
                for (int i = 0; i < ((AnimationDrawable) drawable).getNumberOfFrames(); i++) {
                    Drawable f = ((AnimationDrawable) drawable).getFrame(i);
                    f.clearColorFilter();
                }
            }
        }

        return super.onStateChange(stateSet);
    }

    /**
     * Reporting stateful makes the view pass its state changes here, so onStateChange runs.
     */
    @Override
    public boolean isStateful() {
        return true;
    }
}
