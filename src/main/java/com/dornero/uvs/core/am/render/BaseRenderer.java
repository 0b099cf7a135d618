/*
 * Holds the state that the GL render nodes share: a viewport, a crop rect, a z-order, visibility,
 * a packed flags word and a chain of 4x4 matrices. Subclasses replace the transform through
 * setTransform, which marks the chain dirty. updateMatrix then rebuilds finalMatrix as projection
 * × transform × base, and only while dirty is set, so it has to run before finalMatrix is drawn
 * with. Bit 0 of flags is the active bit and bits 2–3 hold the state. A renderer counts as idle
 * only while those state bits are zero.
 */
package com.dornero.uvs.core.am.render;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.dornero.uvs.core.display2.ScreenInfo;

/**
 * 렌더링을 위한 공통 요소 구현
 */
public abstract class BaseRenderer implements RenderNode, Comparable {
    // viewport
    protected Rect viewport;

    protected int zOrder = 0;

    protected Context context;
    protected ScreenInfo screenInfo = null;

    /**
     * Result of updateMatrix; the other three arrays are its inputs and all start as identity.
     */
    protected float[] finalMatrix = new float[16];
    protected float[] transform = new float[16];
    protected float[] baseMatrix = new float[16];
    protected float[] projectionMatrix = new float[16];


    /**
     * Starts true so the first updateMatrix call computes the product even though every input is
     * identity.
     */
    protected boolean dirty = true;

    private  boolean visible = false;

    protected Rect cropRect; // 렌더링할 영역
    private int flags;

    public BaseRenderer(Context context) {
        this.context = context;

        Matrix.setIdentityM(finalMatrix, 0);
        Matrix.setIdentityM(transform, 0);
        Matrix.setIdentityM(baseMatrix, 0);
        Matrix.setIdentityM(projectionMatrix, 0);
    }
    public void setTransform(float[] transform) {
        // Cloned so that later writes to the caller's array cannot alter this renderer without
        // dirty being set.
        this.transform = transform.clone();
        dirty = true;
    }

    public void updateMatrix() {
        if (dirty) {
            float[] tempMatrix = new float[16];
            // Column-major products: a vertex is mapped by baseMatrix first, then transform, then
            // projectionMatrix.
            Matrix.multiplyMM(tempMatrix, 0, transform, 0, baseMatrix, 0);
            Matrix.multiplyMM(finalMatrix, 0, projectionMatrix, 0, tempMatrix, 0);
            dirty = false;
        }
    }

    public void setViewport(Rect viewport) {
        this.viewport = new Rect(viewport);
    }

    public Rect getViewport() {
        return viewport;
    }


    public void setCropRect(Rect rect) {
       this.cropRect = new Rect(rect);
    }

    @Override
    public void release() {

    }

    public void setZOrder(int z) {
        this.zOrder = z;
    }

    @Override
    public void setScreenInfo(ScreenInfo screenInfo) {
        this.screenInfo = screenInfo;
    }

    public int getZOrder() {
        return zOrder;
    }

    public void setState(int state) {
        // Mask 12 (binary 1100) keeps only bits 2 and 3 of state, so setState(5) stores 4 and
        // leaves the active bit untouched.
        applyFlags(state, 12);
    }

    public int getState() {
        return (flags & 0xc);
    }

    @Override
    public boolean isIdle() {
        return (getState() == 0);
    }

    @Override
    public boolean isSuspended() {
        return false;
    }

    public void setActive(boolean onOff) {
        applyFlags((onOff ? 1 : 0), 1);
    }

    public final boolean isActive() {
        return 1 == (flags & 1);
    }

    public final void setVisible(boolean flag) {
        visible = flag;
    }

    @Override
    public final boolean isVisible() {
        return visible;
    }

    @Override
    public int compareTo(Object another) {
        BaseRenderer ar = (BaseRenderer)another;
        // Sorts ascending by zOrder; the cast throws if the argument is not a BaseRenderer.
        return (zOrder < ar.getZOrder() ? -1 : (zOrder > ar.getZOrder() ? 1 : 0));
    }

    private void applyFlags(int state, int mask) {
        int old = flags;
        // Takes the masked bits from state and all other bits from old. Example: old 0101, state
        // 1000, mask 1100 gives 1000 | 0001 = 1001.
        flags = (state & mask) | (~mask & old);

        int changes = flags ^ old;
        if (changes == 0) return;

        if ((changes & 1) != 0) {
            int wasActive = old & 1;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
