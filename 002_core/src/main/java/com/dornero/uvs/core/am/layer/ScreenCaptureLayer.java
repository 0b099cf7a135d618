/*
 * Draws frames from a MediaProjection virtual display as an OpenGL texture. setupDisplay connects
 * the virtual display to a Surface over a SurfaceTexture bound to this layer's texture id. draw
 * latches the newest frame and renders a quad into the part of the viewport given by the current
 * LayerState's crop rect. setState installs that LayerState and turns its source rect into the
 * model matrix through applyCropRect; when the state asks for an update, draw also renders a
 * second copy into the state's canvas. setupDisplay and setState must both run before draw, and
 * draw must run on the thread that holds the GL context.
 */
package com.dornero.uvs.core.am.layer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import com.dornero.uvs.core.am.LayerState;
import com.dornero.uvs.core.am.render.QuadRenderer;
import com.dornero.uvs.core.am.program.TextureShaderProgram;
import com.dornero.uvs.core.am.util.TextureUtils;
import com.dornero.uvs.core.utils.AndroidVersions;

@TargetApi(21)
public class ScreenCaptureLayer extends BaseLayer {

    /**
     * Replaced by setupDisplay with a tag that includes the display name.
     */
    protected String logTag = "am-mvd";

    protected String displayName;
    private FrameListener frameListener;
    private LayerState state;

    /**
     * Cached from the LayerState by setState; draw sizes the GL viewport from it on every frame.
     */
    private Rect cropRect;


    protected VirtualDisplay virtualDisplay;
    protected int width;
    protected int height;

    private SurfaceTexture surfaceTexture;
    private Surface surface;
    /**
     * The density passed to each virtual display this layer creates.
     */
    private int densityDpi = 160;
    protected MediaProjection mediaProjection;

    /// Ready flag
    private boolean ready = false;

    /// Texture hande
    private int textureId;

    /// Texture Matrix
    private float[] textureMatrix = new float[16];
    private boolean premultiplied = false;

    /// Vertex drawer
    private QuadRenderer renderer;
    /// Texture drawer
    private TextureShaderProgram shader;

    public ScreenCaptureLayer(Context context, MediaProjection mediaProjection) {
        super(context);
        this.mediaProjection = mediaProjection;
        this.premultiplied = AndroidVersions.SpecialModel.isSpecialModel();

        this.renderer = new QuadRenderer();
        this.shader = new TextureShaderProgram(context);
        // The same id later backs the SurfaceTexture, so frames the virtual display produces land
        // in this texture.
        this.textureId = TextureUtils.generateTextureId();

        Matrix.setIdentityM(textureMatrix, 0);
    }

    /// @param listener
    public void setFrameListener(FrameListener listener) {
        frameListener = listener;
    }

    /// @return listener
    public FrameListener getFrameListener() {
        return frameListener;
    }

    public LayerState getCurrentState() {
        return state;
    }

    /// Rendering
    @Override
    public void draw() {
        if (isScaleDefault()) {
            this.updateMatrix();

            // Without a state there is no crop rect to size the GL viewport, so the frame is
            // skipped and an error is logged.
            if (state == null) {
                Log.e(logTag, String.format("draw! set window first!!!"));
                return;
            }

            // updateTexImage latches the newest frame into the texture; the transform that comes
            // with it adjusts texture coordinates and is passed to the shader.
            this.surfaceTexture.updateTexImage();
            this.surfaceTexture.getTransformMatrix(textureMatrix);


            if (this.viewport != null) {
                // GL measures y from the bottom, so the crop rect is flipped: with a 1920-high
                // viewport and crop (0,100,1080,700), y = 1920-700 = 1220, with width 1080 and
                // height 600.
                GLES20.glViewport(this.viewport.left + cropRect.left,
                        this.viewport.height() - (cropRect.top + cropRect.height()),
                        cropRect.width(),
                        cropRect.height());
            }
            shader.useProgram();
            shader.draw(mvpMatrix, textureMatrix, textureId);
            /// Bind data to vertex attribute
            renderer.bindData(shader);
            if (premultiplied) {
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
            } else {
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            }
            GLES20.glEnable(GLES20.GL_BLEND);
            renderer.draw();
            GLES20.glDisable(GLES20.GL_BLEND);

            // In the second pass the model matrix is rebuilt from the state's crop, dirty is
            // forced so that updateMatrix recomputes the MVP, and the same frame is drawn into the
            // canvas rect.
            if (state.needsUpdate()) {
                Rect canvas = state.getCanvas();

                Rect crop = state.getCrop();

                Rect backup = viewport;

                if (canvas != null) {
                    applyCropRect(crop);
                    dirty = true;
                    updateMatrix();
                    if (this.viewport != null) {
                        GLES20.glViewport(canvas.left, this.viewport.height() - canvas.bottom, canvas.width(), canvas.height());
                    }

                    shader.useProgram();
                    shader.draw(mvpMatrix, textureMatrix, textureId);
                    /// Bind data to vertex attribute
                    renderer.bindData(shader);
                    if (premultiplied) {
                        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
                    } else {
                        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    }
                    GLES20.glEnable(GLES20.GL_BLEND);
                    renderer.draw();
                    GLES20.glDisable(GLES20.GL_BLEND);
                    viewport = backup;
                    // Restore the regular crop transform
                    applyCropRect(state.getSourceRect());
                    dirty = true;
                }
            }
        }
    }

    /// When this layer discarded, call this to release resource.
    @Override
    public void release() {
        // The virtual display, which produces the frames, is released before the Surface and
        // SurfaceTexture it writes into.
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        if (surface != null) {
            surface.release();
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        this.frameListener = null;
    }

    @Override
    public boolean isReady() {
        return this.ready;
    }

    public void setReady(boolean b) {
        this.ready = b;
    }

    protected void setupDisplay(String displayName, int width, int height, int flag) {
        this.logTag = "am-mvd." + displayName;
        this.displayName = displayName;
        this.width = width;
        this.height = height;
        this.surfaceTexture = new SurfaceTexture(textureId);
        // Sets the size of the frames the virtual display produces into this SurfaceTexture.
        this.surfaceTexture.setDefaultBufferSize(width, height);
        this.surface = new Surface(surfaceTexture);
        this.virtualDisplay = mediaProjection.createVirtualDisplay(displayName, width, height, densityDpi, flag, surface, null, null);
    }

    public void setState(LayerState newState) {
        // newState must be non-null. The crop rect is refreshed on every call, but the model
        // matrix is rebuilt only when sameAs reports a difference from the previous state.
        boolean changed = !newState.sameAs(this.state);
        this.state = newState;
        this.cropRect = newState.getCropRect();
        if (changed) {
            applyCropRect(newState.getSourceRect());
        }
    }


    @Override
    public LayerState getState() {
        return state;
    }

    /// Set clip viewport
    /// @param clipRect Clip rect.
    private void applyCropRect(Rect clipRect) {
        // A null rect leaves the current model matrix unchanged.
        if (clipRect != null) {

            RectF clipRectF = new RectF(clipRect);
            RectF fullRectF = new RectF(0, 0, width, height);

            float[] modelMatrix = new float[16];

            /// Compute scale factor
            float sx = fullRectF.width() / clipRectF.width();
            float sy = fullRectF.height() / clipRectF.height();

            /// Compute translation vector
            float tx = (clipRectF.left + clipRectF.width() / 2.f) * (2.f / fullRectF.width()) - 1.f;
            float ty = (fullRectF.height() - (clipRectF.top + clipRectF.height() / 2.f)) * (2.f / fullRectF.height()) - 1.f;

            /// Build matrix
            Matrix.setIdentityM(modelMatrix, 0);
            // The matrix is scale times translate, so vertices move before they are scaled. With a
            // 1280x1280 display and clip (0,0,640,640): sx = sy = 2, tx = 320*(2/1280)-1 = -0.5
            // and ty = (1280-320)*(2/1280)-1 = 0.5. The clip centre (-0.5, 0.5) moves to the
            // origin and is doubled, so the clip region fills the whole quad.
            Matrix.scaleM(modelMatrix, 0, sx, sy, 1.f);
            Matrix.translateM(modelMatrix, 0, -tx, -ty, 0);

            this.setModelMatrix(modelMatrix);
        }

    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        sb.append(String.format("name:%s", displayName));
        sb.append("]");

        return sb.toString();
    }

    public static enum DisplayEvent {

        DISPLAY_ADDED, DISPLAY_REMOVED, DISPLAY_CHANGED
    }

    /**
     * Screen capture frame update listener
     */
    public static interface FrameListener {
        /**
         * PrimaryDisplayLayer calls this with the PdiState id after installing each new state.
         */
        void onFrameChanged(String id, LayerState state);
    }
}
