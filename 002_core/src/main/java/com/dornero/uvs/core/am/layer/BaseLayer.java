package com.dornero.uvs.core.am.layer;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.dornero.uvs.core.screen.ScreenInfo;

/**
 * Layers sort ascending by order through compareTo. The argument is cast to BaseLayer, so
 * comparing against any other type throws ClassCastException.
 */
public abstract class BaseLayer implements Layer, Comparable {
    /**
     * The mask 12 covers bits 2 and 3, so scale modes are 0, 4, 8 or 12. Bit 0 holds the fixed
     * flag, so the two never overlap.
     */
    public static final int SCALE_MODE_MASK = 12;

    protected Rect viewport;
    protected Rect clipRect;

    /// Initial value of order
    protected int order = 0;

    protected ScreenInfo screenInfo = null;

    /// Model View Projection (MVP) Matrix
    protected float[] mvpMatrix = new float[16];

    // define matrices, and apply transformation matrix to plot position
    /// Model Matrix
    protected float[] modelMatrix = new float[16];
    /// View Matrix
    protected float[] viewMatrix = new float[16];
    /// Projection Matrix
    protected float[] projectionMatrix = new float[16];

    /// Matrix dirty flag
    /// Always update the matrix you set this flag to true.
    protected boolean dirty = true;

    /// Scale mode and fixed flag bits
    private int flags;

    private boolean active = false;
    /// Application context object
    protected Context context;

    /// Initialize new layer
    /// @param context Application context
    public BaseLayer(Context context)
    {
        //// Initialize from context object
        this.context = context;

        //// Initialize matrices
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.setIdentityM(viewMatrix, 0);
        Matrix.setIdentityM(projectionMatrix, 0);
    }

    /// Set model matrix
    /// Marks the MVP matrix for update.
    /// @param modelMatrix Model matrix
    public void setModelMatrix(float[] modelMatrix) {
        // Cloned so that later writes to the caller's array cannot change this layer without dirty
        // being set.
        this.modelMatrix = modelMatrix.clone();
        this.dirty = true;
    }

    /// Update MVP matrix
    public void updateMatrix() {
        // The MVP is recomputed only when dirty, so code that writes the matrix arrays directly
        // must also set dirty. The product is projection * (model * view).
        if( this.dirty == true) {
            float[] tempMatrix = new float[16];

            // Compute MVP matrix
            Matrix.multiplyMM(tempMatrix, 0, this.modelMatrix, 0, this.viewMatrix, 0);
            Matrix.multiplyMM(this.mvpMatrix, 0, this.projectionMatrix, 0, tempMatrix, 0);

            // Matrix updated
            this.dirty = false;
        }
    }

    /// Release layer resources.
    @Override
    public void release() {

    }

        /// Set viewport
    /// @param viewport Viewport
    public void setViewport(Rect viewport)
    {
        // Copied so that later changes to the caller's Rect do not move this layer.
        this.viewport = new Rect(viewport);
    }

    /// Get viewport
    /// @return Viewport
    public Rect getViewport()
    {
        return this.viewport;
    }

    /// Set clip viewport
    /// @param clipRect Clip rect.
    public void setClipRect(Rect clipRect)
    {
        this.clipRect = new Rect(clipRect);
    }

    /// Touch event handler
    /// Override
    /// @param event Touch event.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /// Set layer order.
    public void setOrder(int order)
    {
        this.order = order;
    }

    @Override
    public void setScreenInfo(ScreenInfo screenInfo) {
        this.screenInfo = screenInfo;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    /// Get layer order
    /// @return Layer order
    public int getOrder() {
        return this.order;
    }

    /// Get frame scale mode.
    /// @return Scale mode.
    public int getScaleMode() {
        // Returns the raw masked bits, for example 4 rather than 1.
        return this.flags & SCALE_MODE_MASK;
    }

    /// (SCALE_MODE = 0)
    public boolean isScaleDefault() {
        return (this.getScaleMode() == 0);
    }

    public void setScaleMode(int newMode) {
        // Only bits inside the mask are stored. setScaleMode(1) therefore yields mode 0 and leaves
        // the fixed bit unchanged.
        setFlagBits(newMode, SCALE_MODE_MASK);
    }

    public void setFixed(boolean fixed) {
        setFlagBits(fixed ? 1 : 0, 1);
    }

    public final boolean isFixed() {
        return 1 == (flags & 1);
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public final boolean isActive() {
        return active;
    }

    @Override
    public int compareTo(Object layer) {
        BaseLayer another = (BaseLayer) layer;
        return this.order < another.getOrder() ? -1 : this.order > another.getOrder() ? 1 : 0;
    }

    private void setFlagBits(int bits, int mask) {
        int before = flags;
        // Replaces only the bits under the mask and keeps all other flag bits.
        flags = (flags & ~mask) | (bits & mask);
        int changed = flags ^ before;
    }

}
