/*
 * Drives a shader pair that samples an external OES texture through an extra texture-coordinate
 * matrix. Locations are resolved once in the constructor, which needs a current GL context. draw()
 * loads both 4x4 matrices from offset 0, so each array needs at least 16 floats. It then binds the
 * texture to unit 0 on the OES target and points the sampler at that unit. useProgram() must come
 * first, and the caller binds attributes and draws.
 */
package com.dornero.uvs.core.am.program;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.dornero.uvs.R;

public class TextureShaderProgram extends ShaderProgram {
    private final int uMatrixLocation;
    private final int uTexMatrixLocation;
    private final int uTextureUnitLocation;
    private final int aPositionLocation;
    private final int aTextureCoordinatesLocation;

    private final int textureTarget;

    public TextureShaderProgram(Context context) {
        super(context, R.raw.texture_vertex_shader,
                R.raw.texture_fragment_shader);
        textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        uMatrixLocation = GLES20.glGetUniformLocation(programId, "u_Matrix");
        uTexMatrixLocation = GLES20.glGetUniformLocation(programId, "u_TexMatrix");
        uTextureUnitLocation = GLES20.glGetUniformLocation(programId, "u_TextureUnit");
        aPositionLocation = GLES20.glGetAttribLocation(programId, "a_Position");
        aTextureCoordinatesLocation = GLES20.glGetAttribLocation(programId, "a_TextureCoordinates");
    }

    public void draw(float[] projectionMatrix, float[] texMatrix, int textureId) {
        GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, projectionMatrix, 0);
        GLES20.glUniformMatrix4fv(uTexMatrixLocation, 1, false, texMatrix, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, textureId);

        GLES20.glUniform1i(uTextureUnitLocation, 0);
    }

    public int getPositionAttributeLocation() {
        return aPositionLocation;
    }

    public int getTextureCoordinatesAttributeLocation() {
        return aTextureCoordinatesLocation;
    }
}
