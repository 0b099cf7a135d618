/*
 * Reads both shader sources from raw resources and links them with ShaderHelper. programId is 0
 * when compiling or linking fails, and subclasses query their locations from it.
 */
package com.dornero.uvs.core.am.program;

import android.content.Context;
import android.opengl.GLES20;

import com.dornero.uvs.core.am.util.ResourceReader;
import com.dornero.uvs.core.am.util.ShaderHelper;

abstract class ShaderProgram {
    protected final int programId;

    protected ShaderProgram(Context context,
                            int vertexShaderResourceId,
                            int fragmentShaderResourceId) {
        programId = ShaderHelper.buildProgram(
                ResourceReader.readRawResource(context, vertexShaderResourceId),
                ResourceReader.readRawResource(context, fragmentShaderResourceId));
    }

    public void useProgram() {
        GLES20.glUseProgram(programId);
    }
}
