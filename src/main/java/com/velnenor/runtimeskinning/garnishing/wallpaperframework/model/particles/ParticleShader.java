/*
 * Wraps a GLES 2.0 program that draws textured, tinted particles. The vertex stage transforms 2D
 * positions by one MVP matrix and passes the UV and color through unchanged. The fragment stage
 * multiplies the texture sample by the color after premultiplying its RGB by alpha. The
 * constructor builds the program and caches every uniform and attribute location once. useShader
 * must run before the setters, because uniform writes go to the bound program and the three
 * attribute arrays must be enabled. stopUsingShader disables the arrays again. The setters point
 * attributes at client-side FloatBuffers, so those buffers must stay unchanged until the draw call
 * reads them.
 */
package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles;

import android.opengl.GLES20;

import com.velnenor.runtimeskinning.garnishing.wallpaperframework.Utils;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.rendering.Shader;

import java.nio.FloatBuffer;

public class ParticleShader extends Shader {

    /**
     * Every setter below passes a stride of 0, so each attribute must sit in its own tightly
     * packed buffer: 2 floats per position, 2 per UV and 4 per RGBA color.
     */
    public static final int BYTES_PER_FLOAT = 4;
    public static final int FLOATS_PER_VERTEX = 2;
    public static final int FLOATS_PER_UV = 2;
    public static final int FLOATS_PER_COLOR = 4;

    /**
     * aPosition is declared vec4 but is fed only 2 floats, so GL fills in z = 0 and w = 1 before
     * the matrix multiply.
     */
    private static final String VERTEX_SHADER_CODE =
            "uniform mat4 uMvpMatrix;" +
                    "attribute vec4 aPosition;" +
                    "attribute vec2 aTexCoord;" +
                    "attribute vec4 aColor;" +
                    "varying vec2 vTexCoord;" +
                    "varying vec4 vColor;" +
                    "void main() {" +
                    "gl_Position = uMvpMatrix * aPosition;" +
                    "vTexCoord = aTexCoord;" +
                    "vColor = aColor;" +
                    "}";

    /**
     * The output is premultiplied alpha: a color of (1, 0.5, 0, 0.5) becomes (0.5, 0.25, 0, 0.5)
     * before it is multiplied by the texel.
     */
    private static final String FRAGMENT_SHADER_CODE =
            "precision mediump float;" +
                    "varying vec2 vTexCoord;" +
                    "varying vec4 vColor;" +
                    "uniform sampler2D sTexture;" +
                    "void main() {" +
                    "gl_FragColor = vec4(vColor.rgb * vColor.a, vColor.a)" +
                    "* texture2D(sTexture, vTexCoord);" +
                    "}";

    private final int mProgramHandle;

    private final int mMatrixHandle;
    private final int mVertexHandle;
    private final int mUvHandle;
    private final int mColorHandle;
    private final int mSamplerHandle;

    public ParticleShader() {
        // The names looked up below must match the identifiers in the shader strings exactly; a
        // mismatch gives location -1, and GL then ignores writes to it.
        mProgramHandle = createProgram(VERTEX_SHADER_CODE, FRAGMENT_SHADER_CODE);

        mMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "uMvpMatrix");
        mVertexHandle = GLES20.glGetAttribLocation(mProgramHandle, "aPosition");
        mUvHandle = GLES20.glGetAttribLocation(mProgramHandle, "aTexCoord");
        mColorHandle = GLES20.glGetAttribLocation(mProgramHandle, "aColor");
        mSamplerHandle = GLES20.glGetUniformLocation(mProgramHandle, "sTexture");

        // One error check covers all five lookups, so a failure here does not say which name
        // caused it.
        Utils.checkGlError("glGetUniformLocation/glGetAttribLocation");
    }

    @Override
    public void useShader() {
        GLES20.glUseProgram(mProgramHandle);
        Utils.checkGlError("glUseProgram");

        // Attribute enable state is global GL state, not per program, so it is set again every
        // time this program is bound.
        GLES20.glEnableVertexAttribArray(mVertexHandle);
        GLES20.glEnableVertexAttribArray(mUvHandle);
        GLES20.glEnableVertexAttribArray(mColorHandle);
    }

    @Override
    public void stopUsingShader() {
        // Disabling the arrays keeps these attribute indices from staying enabled for whatever
        // draws next with another program.
        GLES20.glDisableVertexAttribArray(mVertexHandle);
        GLES20.glDisableVertexAttribArray(mUvHandle);
        GLES20.glDisableVertexAttribArray(mColorHandle);
    }

    /**
     * Sets the proper MVP matrix for these vertices.
     * @param matrix the MVP matrix
     */
    public void setMatrix(float[] matrix) {
        // Uploads one matrix without transposing, so the array must hold 16 column-major floats
        // starting at index 0.
        GLES20.glUniformMatrix4fv(mMatrixHandle, 1, false, matrix, 0);
    }

    /**
     * Sets the vertices used for drawing the next set of particles.
     * @param vertexBuffer the vertex buffer.
     */
    public void setVertices(FloatBuffer vertexBuffer) {
        // GL reads the positions from the buffer's current position onward, two floats per vertex.
        GLES20.glVertexAttribPointer(mVertexHandle, FLOATS_PER_VERTEX, GLES20.GL_FLOAT, false,
                0, vertexBuffer);
    }

    /**
     * Sets the UV coordinates for use in rendering the next set of particles.
     * @param uvBuffer the UV buffer.
     */
    public void setUvs(FloatBuffer uvBuffer) {
        GLES20.glVertexAttribPointer(mUvHandle, FLOATS_PER_UV, GLES20.GL_FLOAT, false, 0, uvBuffer);
    }

    /**
     * Sets the color buffer.
     * @param colorBuffer the color buffer.
     */
    public void setColor(FloatBuffer colorBuffer) {
        GLES20.glVertexAttribPointer(mColorHandle, FLOATS_PER_COLOR, GLES20.GL_FLOAT, false,
                0, colorBuffer);
    }

    /**
     * Sets the sampler to use for the texture of the particles.
     * @param sampler the sampler to use.
     */
    public void setSampler(int sampler) {
        // For a sampler2D this value is a texture unit index, not a texture name; 0 means
        // GL_TEXTURE0.
        GLES20.glUniform1i(mSamplerHandle, sampler);
    }

}
