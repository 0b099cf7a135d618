/*
 * Value object describing what a presentation shows: its id, the canvas rect on screen, an
 * optional crop mode with a crop rect, and a frozen flag. Setters store copies of the rects given,
 * and copy() gives a separate snapshot so listeners cannot change the owner's state. Two states
 * are equal when the id, both rects, the crop mode and the frozen flag all match.
 */
package com.dornero.uvs.core.am.presentation.display;

import android.graphics.Rect;
import android.text.TextUtils;

public class DisplayState {
    private String presentationId;
    private Rect canvasRect;
    private int cropMode = CROP_NONE;
    private Rect cropRect;
    private boolean frozen;

    public static final int CROP_NONE = 0;
    public static final int CROP_ALL = 1;
    public static final int CROP_VIEWPORT = 2;


    public DisplayState(String presentationId) {
        if (presentationId == null) {
            throw new IllegalArgumentException("ID cannot be null");
        }

        this.presentationId = presentationId;
    }

    public DisplayState copy() {
        return DisplayState.copyOf(this);
    }

    /**
     * Builds a separate snapshot with new Rect objects.
     */
    private static DisplayState copyOf(DisplayState st) {
        DisplayState state = new DisplayState(st.getId());
        if (st.canvasRect != null) {
            state.canvasRect = new Rect(st.canvasRect);
        }
        // Crop data is copied only for CROP_ALL or CROP_VIEWPORT; any other stored mode, such as 5
        // set through setCrop, becomes CROP_NONE with no crop rect in the copy.
        if (isCropMode(st.cropMode)) {
            state.cropMode = st.cropMode;
            state.cropRect = new Rect(st.cropRect);
        }
        if (st.frozen) {
            state.setFrozen(true);
        }
        return state;
    }

    public boolean hasCanvas() {
        return (canvasRect != null);
    }

    public void setCanvasRect(Rect rect) {
        this.canvasRect = new Rect(rect);
    }

    /**
     * Accepts any int as the mode and keeps a copy of the rect, not the caller's object.
     */
    public void setCrop(int orientation, Rect rect) {
        this.cropMode = orientation;
        cropRect = new Rect(rect);
    }

    public String getId() {
        return presentationId;
    }

    /**
     * The crop mode (CROP_NONE, CROP_ALL or CROP_VIEWPORT).
     */
    public int getMode() {
        return cropMode;
    }

    public Rect getCanvasRect() {
        return canvasRect;
    }

    /**
     * Checks the argument, not the stored mode: getCropRect(CROP_ALL) returns the stored rect even
     * when the stored mode is CROP_VIEWPORT, and CROP_NONE returns null.
     */
    public Rect getCropRect(int orientation) {
        if (isCropMode(orientation)) {
            return cropRect;
        }
        return null;
    }

    /**
     * Two null rects count as equal; one null and one non-null do not.
     */
    private boolean rectEquals(Rect r1, Rect r2) {
        if (r1 == null && r2 == null) {
            return true;
        } else if (r1 != null && r2 == null) {
            return false;
        } else if (r1 == null && r2 != null){
            return false;
        } else {
            return r1.equals(r2);
        }
    }

    @Override
    public boolean equals(Object obj){
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DisplayState)) {
            return false;
        }
        DisplayState other = (DisplayState)obj;
        if (!rectEquals(other.canvasRect, canvasRect))  {
            return false;
        }
        if (!rectEquals(other.cropRect, cropRect)) {
            return false;
        }
        if (other.cropMode != this.cropMode) {
            return false;
        }
        if (other.frozen != frozen) {
            return false;
        }
        if (!TextUtils.equals(this.presentationId, other.presentationId)) {
            return false;
        }

        return true;
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("pdi=[");

        sb.append("id=").append(getId());
        sb.append(", canvas=").append((canvasRect == null) ? "N/A" : canvasRect.toShortString());
        // The frozen flag is not printed.
        if (isCropMode(cropMode)) {
            sb.append(", crop={org=").append(cropMode)
                    .append(",r=").append((cropRect == null) ? "N/A" : cropRect.toShortString())
                    .append("}");
        } else {
            sb.append(", crop=X");
        }

        sb.append("]");

        return sb.toString();
    }


    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    public boolean isFrozen() {
        return this.frozen;
    }

    private static boolean isCropMode(int mode) {
        return (mode == CROP_ALL) || (mode == CROP_VIEWPORT);
    }


}
