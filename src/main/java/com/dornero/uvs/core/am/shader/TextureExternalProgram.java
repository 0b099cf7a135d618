package com.dornero.uvs.core.am.shader;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.dornero.uvs.carlink.R;

public class TextureExternalProgram extends ShaderProgram {
    // Uniform locations
    private final int uMatrixLocation;
    private final int uTexMatrixLocation;
    private final int uTextureUnitLocation;
    private final int aPositionLocation;
    private final int aTextureCoordinatesLocation;

    /**
     * This is GL_TEXTURE_EXTERNAL_OES, not GL_TEXTURE_2D, so textureId passed to draw must name an
     * external texture.
     */
    private final int textureTarget;

    public TextureExternalProgram(Context context) {
        super(context, R.raw.texture_ext_vertex_shader, R.raw.texture_ext_fragment_shader);

        // Retrieve uniform locations for the shader program.
        textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        // Locations are looked up once, after linking. A name the shader lacks yields -1, and GL
        // silently ignores uniform uploads to -1.
        uMatrixLocation = GLES20.glGetUniformLocation(program, "u_Matrix");
        uTexMatrixLocation = GLES20.glGetUniformLocation(program, "u_TexMatrix");
        uTextureUnitLocation = GLES20.glGetUniformLocation(program, "u_TextureUnit");

        // Retrieve attribute locations for the shader program.
        aPositionLocation = GLES20.glGetAttribLocation(program, "a_Position");
        aTextureCoordinatesLocation = GLES20.glGetAttribLocation(program, "a_TextureCoordinates");
    }

    /**
     * Call after use(). Both matrices need at least 16 floats in column-major order, since
     * transpose is false. The sampler is fixed to unit 0, so this replaces whatever external
     * texture unit 0 held.
     */
    public void draw(float[] matrix, float[] texMatrix, int textureId) {
        GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, matrix, 0);
        GLES20.glUniformMatrix4fv(uTexMatrixLocation, 1, false, texMatrix, 0);

        // Set the active texture unit to texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // Bind the texture to this unit.
        GLES20.glBindTexture(textureTarget, textureId);

        // Tell the texture uniform sampler to use this texture in the shader by
        // telling it to read from texture unit 0.
        GLES20.glUniform1i(uTextureUnitLocation, 0);
    }

    public int getPositionLocation() {
        return aPositionLocation;
    }

    public int getTextureCoordinatesLocation() {
        return aTextureCoordinatesLocation;
    }
}
