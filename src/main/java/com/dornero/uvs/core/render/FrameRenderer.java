package com.dornero.uvs.core.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.Image;
import android.view.Surface;

/**
 * Draws the crop region of each captured RGBA frame onto the output surface, scaled to the output
 * size and turned by the requested rotation.
 */
public class FrameRenderer {
    private Paint paint;
    private Surface surface;
    private Rect crop;
    private Bitmap frame;

    /**
     * A null paint draws with bitmap filtering. The surface keeps its own size (width x height).
     */
    public void init(Paint paint, Surface surface, int width, int height) {
        this.paint = (paint != null) ? paint : new Paint(Paint.FILTER_BITMAP_FLAG);
        this.surface = surface;
    }

    /**
     * A null crop draws the whole frame.
     */
    public void setCrop(Rect crop) {
        this.crop = (crop != null) ? new Rect(crop) : null;
    }

    /**
     * frameWidth counts the pixels of a whole row (row stride / pixel stride), so the row padding
     * lies outside the crop. outWidth and outHeight are the output size before rotation.
     */
    public void drawFrame(Image image, int frameWidth, int frameHeight, int outWidth, int outHeight, int rotation) {
        if (surface == null || !surface.isValid()) {
            return;
        }
        if (frame == null || frame.getWidth() != frameWidth || frame.getHeight() != frameHeight) {
            frame = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        }
        frame.copyPixelsFromBuffer(image.getPlanes()[0].getBuffer().rewind());

        Rect src = (crop != null) ? crop : new Rect(0, 0, image.getWidth(), image.getHeight());
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(src), new RectF(0, 0, outWidth, outHeight), Matrix.ScaleToFit.CENTER);
        matrix.postRotate(rotation);
        RectF bounds = new RectF(0, 0, outWidth, outHeight);
        Matrix turn = new Matrix();
        turn.setRotate(rotation);
        turn.mapRect(bounds);
        matrix.postTranslate(-bounds.left, -bounds.top);
        RectF shown = new RectF(src);
        matrix.mapRect(shown);

        Canvas canvas = surface.lockCanvas(null);
        try {
            canvas.drawColor(Color.BLACK);
            canvas.clipRect(shown);
            canvas.drawBitmap(frame, matrix, paint);
        } finally {
            surface.unlockCanvasAndPost(canvas);
        }
    }

    public void release() {
        surface = null;
        if (frame != null) {
            frame.recycle();
            frame = null;
        }
    }
}
