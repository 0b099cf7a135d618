/*
 * Draws a fixed-size bitmap with a background color, a resource image scaled into one rectangle
 * and multi-line resource text centered in another. Both setters must run before getBitmap; the
 * bitmap is drawn only on the first getBitmap call and reused after that.
 */
package com.dornero.uvs.core.mirror;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;

public class TextImageRenderer {

    private String text;
    private Rect textBounds;
    private int textColor;
    private int textSize;

    private Bitmap image;
    private Bitmap background;
    private Rect imageBounds;

    private int backgroundColor;

    private int width;
    private int height;

    private Canvas canvas;
    private Paint paint;

    public TextImageRenderer(int width, int height, int backgroundColor) {
        this.width = width;
        this.height = height;
        this.backgroundColor = backgroundColor;
    }

    public void setImage(Context context, int id, Rect bounds) {
        this.background = BitmapFactory.decodeResource(context.getResources(), id);
        this.imageBounds = bounds;
    }

    public void setText(Context context, int id, Rect bounds, int color, int fontSize) {
        this.text = context.getResources().getString(id);
        this.textBounds = bounds;
        this.textColor = color;
        this.textSize = fontSize;
    }

    public Bitmap getBitmap() {
        if (background == null) {
            throw new IllegalStateException("No Image");
        }

        if (text == null) {
            throw new IllegalStateException("No Text");
        }

        draw();

        return image;
    }

    private void draw() {
        // Later calls keep the cached bitmap, so text or an image set after the first draw never
        // appears.
        if (image != null) {
           return;
        }
        Config conf = Config.ARGB_8888; 
        image = Bitmap.createBitmap(width, height, conf); 
        canvas = new Canvas(image); 

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(backgroundColor);
        paint.setStyle(Style.FILL);

        Rect r = new Rect(0, 0, image.getWidth(), image.getHeight());
        canvas.drawRect(r, paint);

        if (background != null) {
            // A null source rectangle draws the whole resource bitmap scaled to fit imageBounds.
            canvas.drawBitmap(background, null, imageBounds, null);
        }

        // text paint
        paint.setColor(textColor);
        paint.setTextSize((int) (textSize * 1.0f));

        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        int margin = 0;

        // get height of all lines
        String[] lines = text.split("\\n");
        // Heights come from each line's own bounds; split on the newline regex drops trailing
        // empty lines, so they add no height.
        int totalHeight = 0;
        for (String line : lines) {
            paint.getTextBounds(line, 0, line.length(), bounds);
            totalHeight += bounds.height();
        }
        totalHeight += margin * (lines.length - 1);

        // top coordinate to align centrally
        int x = 0;
        int y = (textBounds.height() - totalHeight) / 2;

        // iterate over lines to write
        for(String line: lines){
            // get height and width of line
            paint.getTextBounds(line, 0, line.length(), bounds);
            x = (textBounds.width() - bounds.width()) / 2;

            // draw line
            canvas.drawText(line, x + textBounds.left, y + textBounds.top - bounds.top, paint);

            // move reference for drawing next line
            y += bounds.height() + margin;
        }
    }
}
