package com.dornero.uvs.core.am.render;

import android.opengl.GLES20;

import com.dornero.uvs.core.am.buffer.VertexBuffer;
import com.dornero.uvs.core.am.program.TextureShaderProgram;

public class QuadRenderer {
    /**
     * Full-screen quad in clip space, ordered for a triangle strip: bottom-left, bottom-right,
     * top-left, top-right.
     */
    private static final float[] VERTEX_COORDS = {
        -1f, -1f,
         1f, -1f,
        -1f,  1f,
         1f,  1f
    };

    /**
     * Pairs one-to-one with VERTEX_COORDS, so texture (0,0) lands on the bottom-left corner.
     */
    private static final float[] TEXTURE_COORDS = {
        0f, 0f,
        1f, 0f,
        0f, 1f,
        1f, 1f
    };

    private final VertexBuffer positionBuffer = new VertexBuffer(VERTEX_COORDS);
    private final VertexBuffer textureBuffer = new VertexBuffer(TEXTURE_COORDS);

    public void bindData(TextureShaderProgram shaderProgram) {
        // Two floats per vertex at four bytes each, so the stride is 8 bytes.
        positionBuffer.setVertexAttribPointer(0, shaderProgram.getPositionAttributeLocation(), 2, 2 * 4);

        textureBuffer.setVertexAttribPointer(0, shaderProgram.getTextureCoordinatesAttributeLocation(), 2, 2 * 4);
    }

    public void draw() {
        // Four strip vertices make two triangles covering the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}
