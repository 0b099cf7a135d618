package com.dornero.uvs.core.am.render;

import android.view.MotionEvent;

import com.dornero.uvs.core.am.MirrorWindow;
import com.dornero.uvs.core.display2.ScreenInfo;

public interface RenderNode {

    /**
     * Every layer here draws only while this is true, meaning both state bits are clear.
     */
    boolean isIdle();

    /// Rendering this layer.
    void draw();

    /// Release layer resources.
    void release();

    void setScreenInfo(ScreenInfo screenInfo);



    /// Touch event handler
    /// Override
    /// @param event Touch event.
    boolean onTouchEvent(MotionEvent event);

    /**
     * BaseRenderer always answers false. ProjectionRenderer keeps its own flag.
     */
    boolean isSuspended();

    /// @return true if this is visible.
    boolean isVisible();

    /// Get current region
    MirrorWindow getRegion();

}
