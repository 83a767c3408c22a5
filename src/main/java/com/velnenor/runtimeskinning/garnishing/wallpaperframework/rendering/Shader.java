package com.velnenor.runtimeskinning.garnishing.wallpaperframework.rendering;

import android.opengl.GLES20;
import android.util.Log;

import com.velnenor.runtimeskinning.garnishing.wallpaperframework.Utils;

/**
 * Base class for the OpenGL ES 2 shader programs. The {@link WallpaperRenderer} makes one
 * instance of each subclass on the GL thread and switches between them.
 */
public abstract class Shader {
    private static final String TAG = Shader.class.getSimpleName();

    /**
     * Makes this shader's program the current one and enables its vertex attributes.
     */
    public abstract void useShader();

    /**
     * Disables the vertex attributes enabled by {@link #useShader()}.
     */
    public abstract void stopUsingShader();

    /**
     * Compiles a vertex and a fragment shader and links them into a program.
     *
     * @param vertexCode The vertex shader source.
     * @param fragmentCode The fragment shader source.
     * @return The program handle.
     */
    protected int createProgram(String vertexCode, String fragmentCode) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexCode));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentCode));
        GLES20.glLinkProgram(program);
        Utils.checkGlError("glLinkProgram");

        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private int loadShader(int type, String code) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);
        Utils.checkGlError("glCompileShader");

        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "Could not compile shader " + type + ": "
                    + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
