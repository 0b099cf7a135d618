package com.dornero.uvs.core.am.util;

import android.opengl.GLES20;

public class ShaderHelper {
	public static int compileVertexShader(String shaderCode) {
		return compileShader(GLES20.GL_VERTEX_SHADER, shaderCode);
	}
	
	public static int compileFragmentShader(String shaderCode) {
		return compileShader(GLES20.GL_FRAGMENT_SHADER, shaderCode);
	}
	
	/**
	 * Returns the shader id, or 0 when creation or compilation fails. A shader that fails to
	 * compile is deleted before returning, so it does not leak.
	 */
	private static int compileShader(int type, String shaderCode) {
		// Create shader object and get reference to it
		final int shaderObjectId = GLES20.glCreateShader(type);
		
		if (shaderObjectId == 0) {
			return 0;
		}
		
		// Load source code
		GLES20.glShaderSource(shaderObjectId, shaderCode);
		// Compile shader
		GLES20.glCompileShader(shaderObjectId);
		
		// Check compile status
		final int[] compileStatus = new int[1];
		GLES20.glGetShaderiv(shaderObjectId, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
		
		if (compileStatus[0] == 0) {
			// Delete invalid shader object
			GLES20.glDeleteShader(shaderObjectId);
			return 0;
		}
		return shaderObjectId;
	}
	
	/**
	 * Returns the program id, or 0 when creation or linking fails. The shader objects are not
	 * deleted here and remain the caller's to manage.
	 */
	public static int linkProgram(int vertexShaderId, int fragmentShaderId) {
		// Create program object and get reference to it
		final int programObjectId = GLES20.glCreateProgram();
		
		if (programObjectId == 0) {
			return 0;
		}
		
		// Attach vertex shader to program
		GLES20.glAttachShader(programObjectId, vertexShaderId);
		// Attach fragment shader to program
		GLES20.glAttachShader(programObjectId, fragmentShaderId);
		// Link program
		GLES20.glLinkProgram(programObjectId);
		
		// Check link status
		final int[] linkStatus = new int[1];
		GLES20.glGetProgramiv(programObjectId, GLES20.GL_LINK_STATUS, linkStatus, 0);
		
		if (linkStatus[0] == 0) {
			// Delete program object
			GLES20.glDeleteProgram(programObjectId);
			return 0;	
		}
		return programObjectId;
	}
	
	/**
	 * There is no early exit, so either shader id may be 0 here. The result is 0 whenever the
	 * program cannot be created or linked.
	 */
	public static int createProgram(String vertexShaderCode, String fragmentShaderCode) {
		final int vertexShaderId = compileVertexShader(vertexShaderCode);
		final int fragmentShaderId = compileFragmentShader(fragmentShaderCode);
		return linkProgram(vertexShaderId, fragmentShaderId);
	}
}
