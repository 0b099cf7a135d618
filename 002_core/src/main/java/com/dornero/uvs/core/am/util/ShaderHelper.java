/*
 * Compiles a vertex shader and a fragment shader and links them into a GL program, returning
 * object ids where 0 means failure. Every call needs a current GLES 2.0 context.
 */
package com.dornero.uvs.core.am.util;

import android.opengl.GLES20;

public class ShaderHelper {
    public static int compileVertexShader(final String shaderCode) {
        return compileShader(GLES20.GL_VERTEX_SHADER, shaderCode);
    }

    public static int compileFragmentShader(final String shaderCode) {
        return compileShader(GLES20.GL_FRAGMENT_SHADER, shaderCode);
    }

    private static int compileShader(final int shaderType, final String shaderCode) {
        int shaderId = GLES20.glCreateShader(shaderType);

        // glCreateShader returns 0 on error, and that 0 is returned unchanged.
        if (shaderId != 0) {
            GLES20.glShaderSource(shaderId, shaderCode);
            GLES20.glCompileShader(shaderId);

            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            // A failed compile deletes the shader, so nothing is left allocated and the caller
            // sees 0.
            if (compileStatus[0] == 0) {
                GLES20.glDeleteShader(shaderId);
                shaderId = 0;
            }
        }

        return shaderId;
    }

    public static int linkProgram(int vertexId, int fragmentId) {
        int programId = GLES20.glCreateProgram();

        if (programId != 0) {
            GLES20.glAttachShader(programId, vertexId);
            GLES20.glAttachShader(programId, fragmentId);
            GLES20.glLinkProgram(programId);

            final int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, linkStatus, 0);

            // A failed link likewise deletes the program and yields 0.
            if (linkStatus[0] == 0) {
                GLES20.glDeleteProgram(programId);
                programId = 0;
            }
        }

        return programId;
    }

    /**
     * Both compile results go straight to linkProgram without being checked first.
     */
    public static int buildProgram(String vertexShaderCode, String fragmentShaderCode) {
        int vertexId = compileVertexShader(vertexShaderCode);
        int fragmentId = compileFragmentShader(fragmentShaderCode);
        return linkProgram(vertexId, fragmentId);
    }
}
