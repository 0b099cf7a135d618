/*
 * Draws a full-viewport quad for a TextureExternalProgram. setProgram() points the program's
 * position and texture-coordinate attributes at two fixed buffers, and draw() renders four
 * vertices as a triangle strip.
 */
package com.dornero.uvs.core.am.drawer;

import android.opengl.GLES20;

import com.dornero.uvs.core.am.shader.TextureExternalProgram;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class FrameDrawer {
    /**
     * Corners in strip order (bottom-left, bottom-right, top-left, top-right) give two triangles
     * covering clip space from -1 to 1.
     */
    static final float[] VERTEX_COORDS = {
        -1f, -1f,
         1f, -1f,
        -1f,  1f,
         1f,  1f
    };

    /**
     * Same corner order, so (-1, -1) samples texture (0, 0) and (1, 1) samples (1, 1).
     */
    private static final float[] TEXTURE_COORDS = {
        0f, 0f,
        1f, 0f,
        0f, 1f,
        1f, 1f
    };

    private final FloatBuffer positionBuffer = toBuffer(VERTEX_COORDS);
    private final FloatBuffer textureBuffer = toBuffer(TEXTURE_COORDS);

    static FloatBuffer toBuffer(float[] data) {
        // GL reads client arrays only from direct, native-order buffers. Each float takes 4 bytes,
        // and resetting position to 0 makes reading start at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(data).position(0);
        return buffer;
    }

    static void bind(FloatBuffer buffer, int location) {
        // Two floats per vertex, tightly packed, so the stride is 2 * 4 = 8 bytes.
        GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 2 * 4, buffer);
        GLES20.glEnableVertexAttribArray(location);
    }

    public void setProgram(TextureExternalProgram shaderProgram) {
        bind(positionBuffer, shaderProgram.getPositionLocation());

        bind(textureBuffer, shaderProgram.getTextureCoordinatesLocation());
    }

    public void draw() {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}
