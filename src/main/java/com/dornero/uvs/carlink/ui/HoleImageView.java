/*
 * Draws the image, then covers the whole view with black at 70% opacity and clears the rectangle
 * set through setRect, so that area shows whatever lies beneath. The constructor puts the view on
 * a software layer so the clearing step has a layer to erase into.
 */
package com.dornero.uvs.carlink.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class HoleImageView extends AppCompatImageView {

    private Rect clipRect = null;
    private final Xfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    /**
     * Opacity of the dimming layer: (int)(0.7f * 255) gives an alpha of 178.
     */
    private float alpha = 0.7f;

    public HoleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The CLEAR transfer mode in onDraw needs an offscreen layer to erase pixels from, and
            // the software layer provides one on API 11 and later.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public void setRect(Rect rc) {
        // Schedules a new onDraw so the hole moves to the new rectangle.
        clipRect = rc;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int alphaVal = (int) (alpha * 255.0f);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(android.R.color.black));
        paint.setAlpha(alphaVal);
        paint.setStyle(Paint.Style.FILL);

        canvas.drawPaint(paint);

        // Punch a transparent hole through the dimmed layer
        paint.setXfermode(clearMode);
        canvas.drawRect(clipRect, paint);
    }
}
