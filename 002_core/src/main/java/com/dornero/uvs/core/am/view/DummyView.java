package com.dornero.uvs.core.am.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class DummyView extends View {

    public DummyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;


        // Only EXACTLY (match_parent or a fixed size) uses the given size; for AT_MOST and
        // UNSPECIFIED the result is the fixed value, so wrap_content in a 400-wide parent still
        // measures 576 wide.
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else {
            width = 576;
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else {
            height = 1024;
        }

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }
}
