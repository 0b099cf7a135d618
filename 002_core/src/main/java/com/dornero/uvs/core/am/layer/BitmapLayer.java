/*
 * Draws one bitmap as a GL texture on a quad, placed inside the viewport by a model matrix built
 * from a clip rectangle. setBitmap supplies the texture, setViewport must come before setClipRect,
 * and draw then renders through the base class's MVP matrix. A touch gesture is claimed only when
 * the layer is fixed and the press lands inside the clip rectangle.
 */
package com.dornero.uvs.core.am.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.dornero.uvs.core.am.LayerState;
import com.dornero.uvs.core.am.render.BitmapRenderer;
import com.dornero.uvs.core.am.program.PlainTextureProgram;
import com.dornero.uvs.core.am.util.TextureUtils;
import com.dornero.uvs.core.utils.AndroidVersions;

public class BitmapLayer extends BaseLayer{

    /// Texture hande
    private int textureId=0;
    /**
     * Set once per device in the constructor; when true, draw blends with GL_ONE, GL_ONE instead
     * of source-alpha blending.
     */
    private boolean premultiplied = false;
    /// Touch state flag
    private boolean touched = false;

    // Matrix, Shader Program, BitmapRenderer
    /// Vertex drawer
    private BitmapRenderer renderer;
    /// Plain texture drawer
    private PlainTextureProgram shaderProgram;


    /// initialize
    /// @param context Application context
    public BitmapLayer(Context context)
    {
        super(context);

        // initialize shader program and texture.
        this.premultiplied = AndroidVersions.SpecialModel.isSpecialModel();

        this.renderer = new BitmapRenderer();
        this.shaderProgram = new PlainTextureProgram(context);

    }
    /// set texture
    /// @param Bitmap
    public void setBitmap(Bitmap bitmap)
    {
        // A nonzero id is what lets draw render; until a bitmap is loaded the id stays 0 and draw
        // only refreshes the matrix.
        this.textureId = TextureUtils.loadTexture(context, bitmap);
    }

    @Override
    public void draw() {
        // Only scale mode 0, meaning both bits of SCALE_MODE_MASK are clear, draws; any other mode
        // skips the frame.
        if (isScaleDefault()) {
            this.updateMatrix();


            if (this.textureId != 0)
            {
                // set viewport
                if(this.viewport != null)
                {
                    GLES20.glViewport(this.viewport.left, this.viewport.top, this.viewport.width(), this.viewport.height());
                }
                shaderProgram.useProgram();
                shaderProgram.draw(this.mvpMatrix, this.textureId);
                /// Bind data to vertex attribute
                renderer.bindData(shaderProgram);
                if (premultiplied) {
                    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
                } else {
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                }
                // Blending is on only around this layer's draw call and off again afterwards, so
                // the next layer starts with blending disabled.
                GLES20.glEnable(GLES20.GL_BLEND);

                renderer.draw();
                GLES20.glDisable(GLES20.GL_BLEND);
            }
        }
    }

    /// Set clip viewport
    /// @param clipRect Clip rect.
    @Override
    public void setClipRect(Rect clipRect)
    {
        super.setClipRect(clipRect);

        /// Compute scale
        float scaleX = (float)this.clipRect.width() /  this.viewport.width();
        // The viewport must already be set. With a 1000x500 viewport and clip (0,0,500,250): scale
        // is 0.5 on both axes, transX = 250*0.002-1 = -0.5 and transY = (500-125)*0.004-1 = 0.5,
        // so the quad covers the top-left quarter. Y is flipped because Rect grows downward and GL
        // clip space grows upward. Half-sizes use integer division.
        float scaleY = (float)this.clipRect.height() / this.viewport.height();

        /// Compute translation
        /// Clip rect 값 기반으로 draw rect 변환.
        float transX = ((this.clipRect.left + this.clipRect.width() / 2 )) * (2.0f / this.viewport.width()) - 1.0f;
        float transY = (this.viewport.height() - (this.clipRect.top + this.clipRect.height() / 2 )) *(2.0f /this.viewport.height()) - 1.0f;

        float modelMatrix[] = new float[16];
        Matrix.setIdentityM(modelMatrix, 0);

        Matrix.translateM(modelMatrix, 0, transX, transY, 0);
        Matrix.scaleM(modelMatrix, 0, scaleX, scaleY, 1.0f);

        this.setModelMatrix(modelMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (this.isFixed()) {
                    // The hit test runs only on ACTION_DOWN; later events of the gesture reuse its
                    // result. clipRect must be set for a fixed layer.
                    if(this.clipRect.contains((int)event.getX(), (int)event.getY())){
                        this.touched = true;
                    } else {
                        this.touched = false;
                    }
                } else {
                    this.touched = false;
                }
                break;
        }

        if(!this.touched){
            ret = false;
        }
        return ret;
    }

    @Override
    public LayerState getState() {
        return null;
    }
}
