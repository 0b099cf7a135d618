package com.dornero.uvs.core.am.presentation.controller;

import android.graphics.Rect;
import android.text.TextUtils;

/**
 * The state of a pdi, e.g. crop, canvas and visibility.
 */
public class PdiState {

    private String id;
    private Rect canvasRect;
    private Rect cropRect;
    private boolean visible;
    /**
     * Only 1 and 2 count as crop modes. Any other value means no crop.
     */
    private int cropOrigin = 0; // 1 or 2 means crop mode

    /**
     * Instantiates pdi state by the given ID.
     *
     * @param id pdi ID
     */
    public PdiState(String id) {
        if (id == null) {
            throw new IllegalArgumentException("ID cannot be null");
        }
        this.id = id;
    }

    /**
     * Duplicates current frozen state of pdi.
     *
     * @return copied pdi state
     */
    public PdiState copy() {
        return duplicate(this);
    }

    /**
     * Duplicates given pdi state.
     *
     * @param src source pdi state
     * @return copied pdi state
     */
    private static PdiState duplicate(PdiState src) {
        // Rects are duplicated so the copy and the source never share a mutable Rect.
        PdiState state = new PdiState(src.getId());
        if (src.canvasRect != null) {
            state.canvasRect = new Rect(src.canvasRect);
        }
        // Crop data is copied only in crop mode. Otherwise the copy keeps origin 0 and a null crop
        // rect, even if the source still holds a rect.
        if (isCropMode(src.cropOrigin)) {
            state.cropOrigin = src.cropOrigin;
            state.cropRect = new Rect(src.cropRect);
        }
        // visible already defaults to false, so only true needs copying.
        if (src.visible) {
            state.setVisible(true);
        }
        return state;
    }

    /**
     * Checks whether this pdi has valid canvas area.
     *
     * @return true if so; false if not set.
     */
    public boolean hasCanvas() {
        return canvasRect != null;
    }

    /**
     * Updates canvas rectangle.
     *
     * @param v canvas rect
     */
    public void setCanvas(Rect v) {
        // Stores a copy, so later edits to the caller's Rect do not change this state.
        canvasRect = new Rect(v);
    }

    /**
     * Updates the specified crop mode and rect of this pdi.
     *
     * @param crop crop mode
     * @param rect crop rect
     */
    public void setCrop(int crop, Rect rect) {
        cropOrigin = crop;
        cropRect = new Rect(rect);
    }

    /**
     * Retrieves pdi ID.
     *
     * @return pdi ID
     */
    public String getId() {
        return id;
    }

    /**
     * Retrieves canvas area.
     *
     * @return rectangle for canvas area
     */
    public Rect getCanvas() {
        // Returns the internal instance. Changing it changes this state.
        return canvasRect;
    }

    /**
     * Retrieves crop rect.
     *
     * @param origin crop
     * @return crop rect
     */
    public Rect getCropRect(int origin) {
        // Only the passed origin is checked, not the stored cropOrigin. getCropRect(2) returns a
        // rect set under mode 1, or null if no crop was ever set.
        return isCropMode(origin) ? cropRect : null;
    }

    private static boolean isCropMode(int mode) {
        return (mode == 1) || (mode == 2);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (o instanceof PdiState) {
            PdiState s = (PdiState) o;
            // Every field takes part, including the crop rect when not in crop mode.
            return (rectEquals(s.canvasRect, canvasRect) &&
                            rectEquals(s.cropRect, cropRect) &&
                            (s.cropOrigin == cropOrigin) &&
                            (s.visible == visible) &&
                            TextUtils.equals(id, s.id)
            );
        } else {
            return false;
        }
    }

    /**
     * Two nulls count as equal. One null against a non-null rect is unequal.
     */
    private boolean rectEquals(Rect one, Rect two) {
        if (one == null && two == null) {
            return true;
        } else if (one != null && two == null) {
            return false;
        } else if (one == null && two != null) {
            return false;
        } else {
            return one.equals(two);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("pdi=[");
        {
            builder.append("id=");
            builder.append(getId());
            builder.append(", canvas=");
            builder.append((canvasRect == null) ? "N/A" : canvasRect.toShortString());
            // The crop is printed only in crop mode. Otherwise "crop=X" is printed.
            if (isCropMode(cropOrigin)) {
                builder.append(", crop={org=");
                builder.append(cropOrigin);
                builder.append(",r=");
                builder.append((cropRect == null) ? "N/A" : cropRect.toShortString());
                builder.append("}");
            } else {
                builder.append(", crop=X");
            }
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * Updates the visibility of view about this pdi.
     *
     * @param v 对应视图的可见性
     */
    public void setVisible(boolean v) {
        this.visible = v;
    }

    /**
     * Retrieves the visibility of view about this pdi.
     *
     * @return visibility
     */
    public boolean isVisible() {
        return visible;
    }
}
