package com.dornero.uvs.core.am.layer;

import android.view.MotionEvent;

import com.dornero.uvs.core.am.LayerState;
import com.dornero.uvs.core.screen.ScreenInfo;

public interface Layer {

    /**
     * Every layer here draws only while this is true, meaning scale mode 0.
     */
    boolean isScaleDefault();

    /// Rendering this layer.
    void draw();

    /// Release layer resources.
    void release();

    void setListener(ScreenInfo screenInfo);



    /// Touch event handler
    /// Override
    /// @param event Touch event.
    boolean onTouchEvent(MotionEvent event);

    /**
     * BaseLayer always answers false. ScreenCaptureLayer keeps its own flag.
     */
    boolean isReady();

    /// @return true if this is active.
    boolean isActive();

    /// Get current state
    LayerState getState();

}
