/*
 * Wraps the no_texture shader pair and looks up its uniform and attribute locations once at
 * construction, which needs a current GL context. draw() only loads the matrix and binds a
 * GL_TEXTURE_2D texture to unit 0. Because glUniform calls affect the program in use, useProgram()
 * must come first. The caller then binds vertex attributes through the getters and issues the draw
 * call.
 */
package com.dornero.uvs.core.am.program;

import android.content.Context;
import android.opengl.GLES20;

import com.dornero.uvs.R;

public class PlainTextureProgram extends ShaderProgram {
    private final int uMatrixLocation;
    private final int uTextureUnitLocation;

    private final int aPositionLocation;
    private final int aTextureCoordinatesLocation;

    public PlainTextureProgram(Context context) {
        super(context, R.raw.no_texture_vertex_shader, R.raw.no_texture_fragment_shader);

        uMatrixLocation = GLES20.glGetUniformLocation(programId, "u_Matrix");
        uTextureUnitLocation = GLES20.glGetUniformLocation(programId, "u_TextureUnit");

        aPositionLocation = GLES20.glGetAttribLocation(programId, "a_Position");
        aTextureCoordinatesLocation = GLES20.glGetAttribLocation(programId, "a_TextureCoordinates");
    }

    public void draw(float[] projectionMatrix, int textureId) {
        GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, projectionMatrix, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        GLES20.glUniform1i(uTextureUnitLocation, 0);
    }

    public int getPositionAttributeLocation() {
        return aPositionLocation;
    }

    public int getTextureCoordinatesAttributeLocation() {
        return aTextureCoordinatesLocation;
    }
}
