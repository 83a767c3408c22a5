package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.wave;

import android.opengl.GLES20;

import com.velnenor.runtimeskinning.garnishing.wallpaperframework.Utils;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.rendering.Shader;

/**
 * The shader specifically for the wave component
 */
public class WaveShader extends Shader {

    /**
     * The vertex shader code to compile
     * varying vec2 vTexCoord : The texture coordinate to send to fragment shader
     * uniform mat4 uMvpMatrix : the mvp matrix to transform the position with
     * uniform vec2 uAmplitude : the amplitude of the sine wave
     * uniform vec2 uFrequency : the frequency of the sine wave
     * uniform vec2 uPhase : the phase of the sine wave
     * attribute vec4 aPosition : the position of the current vertex
     */
    private final static String VERTEX_SHADER_CODE =
        "uniform mat4 uMvpMatrix;"
        + "uniform vec2 uAmplitude;"
        + "uniform vec2 uFrequency;"
        + "uniform vec2 uPhase;"
        + "attribute vec4 aPosition;"
        + "varying vec2 vTexCoord;"

        + "void main() {"
        + "vec2 offset = uAmplitude*sin(uFrequency*aPosition.yx+uPhase);"
        + "gl_Position = uMvpMatrix*(aPosition + vec4(offset,0,0));"
        + "vTexCoord = aPosition.xy;"
        + "}";

    /**
     * The fragment shader code to compile
     * varying vec2 vTexCoord : the current texture coordinate
     * uniform sampler2D sTexture : the sampler to use
     */
    private final static String FRAGMENT_SHADER_CODE =
        "precision mediump float;"
        + "varying vec2 vTexCoord;"
        + "uniform sampler2D sTexture;"

        + "void main() {"
        + "gl_FragColor = texture2D(sTexture, vTexCoord);"
        + "}";
    public static final int BYTES_PER_FLOAT = 4;
    public static final int FLOATS_PER_VERTEX = 2;

    private final int mMatrixHandle;
    private final int mVertexHandle;
    private final int mSamplerHandle;
    private final int mProgramHandle;
    private final int mAmplitudeHandle;
    private final int mFrequencyHandle;
    private final int mPhaseHandle;

    /**
     * Default constructor
     */
    public WaveShader() {
        // Create program
        mProgramHandle = createProgram(VERTEX_SHADER_CODE, FRAGMENT_SHADER_CODE);
        // Get uniform and attribute locations from compiled program
        mMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "uMvpMatrix");
        mVertexHandle = GLES20.glGetAttribLocation(mProgramHandle, "aPosition");
        mSamplerHandle = GLES20.glGetUniformLocation(mProgramHandle, "sTexture");
        mAmplitudeHandle = GLES20.glGetUniformLocation(mProgramHandle, "uAmplitude");
        mFrequencyHandle= GLES20.glGetUniformLocation(mProgramHandle, "uFrequency");
        mPhaseHandle = GLES20.glGetUniformLocation(mProgramHandle, "uPhase");
        Utils.checkGlError("glGetUniformLocation/glGetAttribLocation");
    }

    @Override
    public void useShader() {
        // Use program
        GLES20.glUseProgram(mProgramHandle);
        Utils.checkGlError("glUseProgram");

        // Enable vertex attributes
        GLES20.glEnableVertexAttribArray(mVertexHandle);
    }

    @Override
    public void stopUsingShader() {
        // Disable vertex attributes
        GLES20.glDisableVertexAttribArray(mVertexHandle);
    }

    /**
     * Set the mvp matrix
     * @param matrix the matrix
     */
    public void setMatrix(float[] matrix) {
        // Set matrix uniform
        GLES20.glUniformMatrix4fv(mMatrixHandle, 1, false, matrix, 0);
    }

    /**
     * Set pointers to vertex attributes.
     */
    public void setVertices() {
        // Prepare vertex buffer
        GLES20.glVertexAttribPointer(mVertexHandle, FLOATS_PER_VERTEX, GLES20.GL_FLOAT, false, 0,
                0);
    }

    /**
     * Set sampler
     * @param sampler the sampler index
     */
    public void setSampler(int sampler) {
        // Set sampler index
        GLES20.glUniform1i(mSamplerHandle, sampler);
    }

    /**
     * Set amplitude of sine wave
     * @param x the amplitude in x direction
     * @param y the amplitude in y direction
     */
    public void setAmplitudes(float x, float y) {
        // Set the amplitude of the wave
        GLES20.glUniform2f(mAmplitudeHandle, x, y);
    }

    /**
     * Set the frequency of the wave
     * @param x the frequency in x direction
     * @param y the frequency in y direction
     */
    public void setFrequencies(float x, float y) {
        // Set the frequency of the wave
        GLES20.glUniform2f(mFrequencyHandle, x, y);
    }

    /**
     * Set the phase of the sine wave. Used to animate.
     * @param x the phase offset in radians
     * @param y the phase offset in radians
     */
    public void setPhase(float x, float y) {
        // Set the phase of the sine wave
        GLES20.glUniform2f(mPhaseHandle, x, y);
    }
}
