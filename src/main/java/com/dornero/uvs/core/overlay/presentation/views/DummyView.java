/*
 * A plain View that measures to a fixed default size of 576 by 1024 pixels unless its parent
 * imposes an exact size.
 */
package com.dornero.uvs.core.overlay.presentation.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class DummyView extends View {

    private int defaultWidth = 576;
    private int defaultHeight = 1024;

    public DummyView(Context context) {
        super(context);
    }

    public DummyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The defaults are overridden by exact measure specs.
        int width = defaultWidth;
        int height = defaultHeight;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Each dimension is decided separately: with an EXACTLY width of 300 and an AT_MOST height
        // of 800, the view measures 300 by 1024, since AT_MOST and UNSPECIFIED limits are not
        // applied.
        width = (widthMode == MeasureSpec.EXACTLY) ? widthSize : width;
        height = (heightMode == MeasureSpec.EXACTLY) ? heightSize : height;
        setMeasuredDimension(width, height);
    }
}
