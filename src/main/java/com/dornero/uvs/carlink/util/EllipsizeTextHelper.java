/*
 * Sets text on a TextView; when the text is wider than the given width, switches the view to a
 * single line with a faded edge instead of an ellipsis.
 */
package com.dornero.uvs.carlink.util;

import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class EllipsizeTextHelper {
    @SuppressWarnings("unused")
    private static final String TAG = EllipsizeTextHelper.class.getSimpleName();

    public static void setEllipsizedText(View v, String text, int width) {
        // A width of zero or less leaves the view untouched, text included.
        if (width <= 0) {
            return;
        }

        // v must be a TextView, or the cast throws ClassCastException.
        TextView view = (TextView) v;
        Paint paint = view.getPaint();

        // reset any ellipsize property first
        view.setEllipsize(null);

        view.setText(text);

        // Null text is measured as empty, so it never takes the single-line path.
        if (paint.measureText(text!=null?text:"") > width) {
            view.setSingleLine();
            view.setMaxLines(1);
            view.setGravity(Gravity.TOP | Gravity.START);
            view.setHorizontalFadingEdgeEnabled(true);
            // The fade spans a quarter of the width with integer division, e.g. 50 pixels for a
            // width of 200 or 201.
            view.setFadingEdgeLength(width/4);
        } else {
            // Text that fits is centered horizontally at the top.
            view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        }
    }
}
