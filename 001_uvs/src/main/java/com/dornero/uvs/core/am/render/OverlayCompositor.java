package com.dornero.uvs.core.am.layer;

import android.graphics.Bitmap;

public class LayerController {
    private Bitmap bitmap;
    private CenteredBitmapLayer layer;
    private boolean visible;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setLayer(CenteredBitmapLayer layer) {
        this.layer = layer;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * layer must be set. Mode 4 makes isScaleDefault false, so draw() does nothing until visible
     * reapplies mode 0.
     */
    public void apply() {
        if (visible) {
            layer.centerBitmap(bitmap);
            layer.setScaleMode(0);
        } else {
            layer.setScaleMode(4);
        }
    }
}
