/*
 * Base for GL shader programs. The constructor reads vertex and fragment source from raw
 * resources, then compiles and links them through ShaderHelper. use() makes the linked program
 * current.
 */
package com.dornero.uvs.core.am.shader;

import android.content.Context;
import android.opengl.GLES20;

import com.dornero.uvs.core.am.util.ShaderHelper;
import com.dornero.uvs.core.am.util.TextResourceReader;

abstract class ShaderProgram {
	protected final int program;

	protected ShaderProgram(Context context, int vertexShaderResourceId, int fragmentShaderResourceId) {
		program = ShaderHelper.createProgram(TextResourceReader.readTextFileFromResource(context, vertexShaderResourceId),
				TextResourceReader.readTextFileFromResource(context, fragmentShaderResourceId));
	}
	
	public void use() {
		GLES20.glUseProgram(program);
	}
}
