package com.dornero.uvs.carlink.ui;

import android.view.View;

import androidx.core.text.TextUtilsCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.Locale;

/**
 * Base Class for fragment pager adapters which supports RTL.
 *
 * Usage :
 *      1. Use this class as base class for the pager adapter.
 *      2. Call reversePosition() when creating an item to get real position.
 *
 */
public abstract class RtlFragmentPagerAdapter extends FragmentPagerAdapter {

    public RtlFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    protected boolean isRtl() {
        return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Under RTL the index is mirrored. If getCount() returns 3, index 0 maps to 2 and 2 maps to 0. Under
     * LTR the index passes through unchanged.
     */
    protected int reversePosition(int index) {
        return isRtl() ? getCount() - index - 1 : index;
    }
}
