package com.dornero.uvs.core.am.drawer;

import android.opengl.GLES20;

import com.dornero.uvs.core.am.shader.TextureProgram;

import java.nio.FloatBuffer;

/**
 * The quad of FrameDrawer for a bitmap texture, whose first row is its top: texture (0,0) lands
 * on the top-left corner.
 */
public class QuadDrawer {
    private static final float[] TEXTURE_COORDS = {
        0f, 1f,
        1f, 1f,
        0f, 0f,
        1f, 0f
    };

    private final FloatBuffer positionBuffer = FrameDrawer.toBuffer(FrameDrawer.VERTEX_COORDS);
    private final FloatBuffer textureBuffer = FrameDrawer.toBuffer(TEXTURE_COORDS);

    public void setProgram(TextureProgram shaderProgram) {
        FrameDrawer.bind(positionBuffer, shaderProgram.getPositionLocation());
        FrameDrawer.bind(textureBuffer, shaderProgram.getTextureCoordinatesLocation());
    }

    public void draw() {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}
