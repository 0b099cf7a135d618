/*
 * Shows a bitmap centred in the viewport of a BitmapRenderer that is active from construction, and
 * never takes touch input.
 */
package com.dornero.uvs.core.am.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;

public class OverlayRenderer extends BitmapRenderer {
    public OverlayRenderer(Context context) {
        super(context);
        this.setActive(true);
    }

    public void centerBitmap(Bitmap bitmap) {
        Rect viewport = this.getViewport();
        // With a 1080x1920 viewport and a 200x100 bitmap, left is 440 and top is 910, giving the
        // rect (440, 910, 640, 1010); the viewport must be set first.
        int left = (viewport.width() - bitmap.getWidth()) / 2;
        int top = (viewport.height() - bitmap.getHeight()) / 2;
        Rect clipRect = new Rect(left, top, left + bitmap.getWidth(), top + bitmap.getHeight());
        // setCropRect needs viewport and computes the model matrix before the texture loads.
        this.setCropRect(clipRect);
        this.setBitmap(bitmap);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
