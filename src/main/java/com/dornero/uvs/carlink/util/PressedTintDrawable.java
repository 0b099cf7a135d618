/*
 * Shows the same drawable for the pressed, enabled and default states and tints it with a fixed
 * color only while pressed. Both constructors go through setupStates, where ctx may be null.
 * onStateChange applies or clears the color filter before StateListDrawable selects a child.
 */
package com.dornero.uvs.carlink.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class PressedTintDrawable extends StateListDrawable {

    private static final String TAG = PressedTintDrawable.class.getSimpleName();
    /**
     * Stored from setupStates; null when the two-argument constructor is used.
     */
    private Context context;
    private int tintColor;

    public PressedTintDrawable(Drawable drawable, int tintColor) {
        setupStates(null, drawable, tintColor);
    }

    public PressedTintDrawable(Context ctx, Drawable drawable, int tintColor) {
        setupStates(ctx, drawable, tintColor);
    }

    /**
     * tintColor is the ARGB tint color. The same drawable is added for every state, so only the
     * color filter changes. Each call adds three more states.
     */
    public void setupStates(Context ctx, Drawable drawable, int tintColor) {
        this.tintColor = tintColor;
        // Order matters because StateListDrawable uses the first matching state set; the empty
        // set, added last, matches anything.
        addState(new int[]{android.R.attr.state_pressed},
                drawable);
        addState(new int[]{android.R.attr.state_enabled},
                drawable);
        addState(new int[]{},
                drawable);
        context = ctx;
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        // Set only when state_pressed is in the set; any state without a press clears the tint.
        boolean pressed = false;
        for (int state : stateSet) {
            if(state == android.R.attr.state_pressed) {
                pressed = true;
            }
        }

        if (pressed) {
            super.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
        }
        else {
            super.clearColorFilter();

            // Frames of an AnimationDrawable child each get their filter cleared too, so none
            // stays tinted after release.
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
