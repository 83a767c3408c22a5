package com.velnenor.runtimeskinning.garnishing.wallpaperframework;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLU;
import android.util.Log;

/**
 * Class defining static helper methods. Generic utilities used throughout the
 * framework.
 */
public final class Utils {

    private Utils() {

    }

    /**
     * A flag to enable or disable log output.
     */
    public static final boolean GLOBAL_LOG = false;

    /**
     * Convert [int] color to [float,float,float,float] color
     *
     * @param colorInt The [int] color to convert
     * @param colorFloats The [float] array to put the result in
     */
    public static void colorIntToFloats(int colorInt, float[] colorFloats) {
        colorFloats[0] = Color.red(colorInt) / 255f;
        colorFloats[1] = Color.green(colorInt) / 255f;
        colorFloats[2] = Color.blue(colorInt) / 255f;
        colorFloats[3] = Color.alpha(colorInt) / 255f;
    }

    /**
     * Convert [int] color to [float,float,float,float] color
     *
     * @param colorInt The [int] color to convert
     * @return A new [float] array with the result
     */
    public static float[] colorIntToFloats(int colorInt) {
        float[] colorArray = new float[4];
        colorIntToFloats(colorInt, colorArray);
        return colorArray;
    }

    /**
     * Check if there are OpenGL errors and log them.
     * 
     * @param op which operation caused the error.
     */
    public static void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            String msg = op + ": glError " + error + " " + GLU.gluErrorString(error);
            Log.e("OpenGL Error", msg);
        }
    }
}
