/*
 * Renders a solid-background bitmap with an icon and text centered line by line. Callers set the
 * icon and text, then call build, which throws if either one is missing. The bitmap, canvas and
 * paint are created on the first build. Later builds return that same bitmap without drawing
 * again.
 */
package com.dornero.uvs.core.mse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class TextImage {
    private Canvas canvas;
    private Bitmap bitmap;
    private Paint paint;
    private int width;
    private int height;
    private int backgroundColor;

    private Bitmap iconBitmap;
    private Rect iconRect;
    private String text;
    private Rect textRect;
    private int textColor;
    private int textSize;

    public TextImage(int width, int height, int backgroundColor) {
        this.width = width;
        this.height = height;
        this.backgroundColor = backgroundColor;
    }

    /**
     * The decoded bitmap is later scaled to fill the whole of rect, because it is drawn with a
     * null source rectangle.
     */
    public void setIcon(Context context, int mipmap, Rect rect) {
        this.iconBitmap = BitmapFactory.decodeResource(context.getResources(), mipmap);
        this.iconRect = rect;
    }

    /**
     * The string is resolved right away, so the resource is read here rather than in build.
     */
    public void setText(Context context, int stringId, Rect rect, int color, int textSize) {
        this.text = context.getResources().getString(stringId);
        this.textRect = rect;
        this.textColor = color;
        this.textSize = textSize;
    }

    public Bitmap build() {
        if (iconBitmap == null) throw new IllegalStateException("No Image");
        if (text == null) throw new IllegalStateException("No Text");

        draw();

        return bitmap;
    }

    private void draw() {
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            paint = new Paint();

            paint.setAntiAlias(true);
            paint.setColor(backgroundColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);

            if (iconBitmap != null) {
                canvas.drawBitmap(iconBitmap, null, iconRect, null);
            }

            paint.setColor(textColor);
            paint.setTextSize((int) (textSize * 1));
            paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

            int textHeight = 0;
            Rect bounds = new Rect();

            paint.getTextBounds(text, 0, text.length(), bounds);

            int lineSpace = 0;

            // Each part split on a newline becomes its own line, and its bounds height adds to
            // textHeight. With lineSpace 0, "A\nB" gives a height equal to the two line heights
            // added together.
            String[] split = text.split("\\n");
            int lines = split.length;
            for (int i = 0; i < lines; i++) {
                paint.getTextBounds(split[i], 0, split[i].length(), bounds);
                textHeight += bounds.height();
            }
            if (lines > 1) {
                textHeight += (lines - 1) * lineSpace;
            }

            // Center the text block vertically and each line horizontally inside textRect.
            int offsetY = (textRect.height() - textHeight) / 2;

            for (int i = 0; i < lines; i++) {
                paint.getTextBounds(split[i], 0, split[i].length(), bounds);
                // Each line is centered on its own width, so lines of different lengths are
                // centered independently.
                int offsetX = (textRect.width() - bounds.width()) / 2;

                canvas.drawText(split[i], offsetX + textRect.left, offsetY + textRect.top - bounds.top, paint);

                offsetY += (bounds.height() + lineSpace);
            }
        }
    }
}
