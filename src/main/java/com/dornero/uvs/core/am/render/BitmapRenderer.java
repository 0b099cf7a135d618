/*
 * Draws one bitmap as a textured quad with OpenGL ES 2.0. setBitmap uploads the bitmap to a
 * texture and frees the previous one. setCropRect turns a pixel rect inside the viewport into a
 * transform that places and sizes the quad there. draw feeds finalMatrix and the texture to the
 * program, then renders the quad with blending. A touch-down counts as a hit only when the
 * renderer is active and the point lies in the crop rect, and that answer is returned for the rest
 * of the gesture.
 */
package com.dornero.uvs.core.am.render;

import static android.opengl.GLES20.GL_BLEND;
import static android.opengl.GLES20.GL_ONE;
import static android.opengl.GLES20.GL_ONE_MINUS_SRC_ALPHA;
import static android.opengl.GLES20.GL_SRC_ALPHA;
import static android.opengl.GLES20.glBlendFunc;
import static android.opengl.GLES20.glDeleteTextures;
import static android.opengl.GLES20.glDisable;
import static android.opengl.GLES20.glEnable;
import static android.opengl.GLES20.glViewport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.dornero.uvs.core.am.MirrorWindow;
import com.dornero.uvs.core.am.drawer.QuadDrawer;
import com.dornero.uvs.core.am.util.TextureUtils;
import com.dornero.uvs.core.am.shader.TextureProgram;
import com.dornero.uvs.core.utils.DeviceUtil;

/**
 * Bitmap 이미지 Opengl 로 렌더링
 *
 */
public class BitmapRenderer extends BaseRenderer {

    private QuadDrawer textureDrawer;
    private int textureId=0;
    private boolean premultiplied = false;

    private TextureProgram glProgram;

    private boolean touchHit=false;
    public BitmapRenderer(Context context) {
        super(context);

        // A device check selects additive blending (GL_ONE, GL_ONE) in draw instead of standard
        // alpha blending.
        premultiplied = DeviceUtil.GalaxyA315Check.isA315();
        textureDrawer = new QuadDrawer();

        glProgram = new TextureProgram(context);

    }

    public void setBitmap(Bitmap bm) {
        // The old texture is deleted before a new one is loaded, so repeated calls do not
        // accumulate GL textures; like every GL call here, this needs the GL context current on
        // the calling thread.
        if (textureId != 0) {
            glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
        textureId = TextureUtils.loadTexture(context,bm);
    }

    @Override
    public void draw() {
        // Nothing is drawn unless state bits 2–3 are zero.
        if (!isIdle()) return;

        updateMatrix();

        // A texture id of 0 means no bitmap has been loaded yet.
        if(textureId==0)    return;

        if (viewport != null) {
            glViewport(viewport.left, viewport.top, viewport.width(), viewport.height());
        }

        glProgram.use();
        glProgram.draw(finalMatrix, textureId);
        textureDrawer.setProgram(glProgram);

        if (premultiplied) glBlendFunc(GL_ONE, GL_ONE);
        else glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

        glEnable(GL_BLEND);
        textureDrawer.draw();
        glDisable(GL_BLEND);

    }

    @Override
    public MirrorWindow getRegion() {
        return null;
    }

    @Override
    public void setCropRect(Rect rect) {
        super.setCropRect(rect);

        // Needs viewport already set, or this throws on null. The scale is the crop's share of the
        // viewport. Example: viewport 1000x500, crop (100,100)-(300,200) gives pwidth 0.2, pheight
        // 0.2.
        float pwidth = cropRect.width() / (float) viewport.width();
        float pheight =  cropRect.height() / (float) viewport.height();

        // The centre uses integer halves. Continuing the example: wx 200, wy 150, which maps to px
        // 200·0.002−1 = −0.6 and py (500−150)·0.004−1 = 0.4.
        float wx = cropRect.left + cropRect.width() / 2;
        float wy = cropRect.top + cropRect.height() / 2;

        // 영역 중심을 NDC 좌표로 변환
        float px = wx * (2.0f / (float) viewport.width()) - 1;
        // Pixel rows grow downward while NDC y grows upward, so y is flipped against the viewport
        // height.
        float py = (viewport.height() - wy) * (2.0f / (float) viewport.height()) - 1;


        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0); // 단위행렬 초기화

        // Post-multiplied, so each vertex is scaled about the origin first and then moved to the
        // crop centre.
        Matrix.translateM(matrix, 0, px, py, 0);
        Matrix.scaleM(matrix, 0, pwidth, pheight, 1.0f);


        setTransform(matrix);

    }



    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // Only ACTION_DOWN recomputes touchHit; move and up events return the value from the last
        // down.
        if(action == MotionEvent.ACTION_DOWN) {

            if(!isActive()) {
                touchHit=false;
            }
            else if(  !cropRect.contains((int)ev.getX(), (int)ev.getY())) {
                touchHit=false;
            }
            else {
                touchHit=true;
            }
        }
        return touchHit;
    }
}
