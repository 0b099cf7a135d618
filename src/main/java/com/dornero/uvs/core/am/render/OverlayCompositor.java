package com.dornero.uvs.core.am.render;

import android.graphics.Bitmap;

public class OverlayCompositor {
    private Bitmap bitmap;
    private OverlayRenderer layer;
    private boolean visible;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setOverlayView(OverlayRenderer layer) {
        this.layer = layer;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * layer must be set. State 4 makes isIdle false, so draw() does nothing until visible
     * reapplies state 0.
     */
    public void apply() {
        if (visible) {
            layer.centerBitmap(bitmap);
            layer.setState(0);
        } else {
            layer.setState(4);
        }
    }
}
