package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.wave;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.velnenor.runtimeskinning.garnishing.wallpaperframework.Utils;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.Component;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.Scene;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.rendering.Texture;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.rendering.WallpaperRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Set;

/**
 * A component that will render a wall of vertices that will be affected by an updating sine wave.
 */
public class Wave extends Component {

    private static final String TAG = Wave.class.getSimpleName();
    private static final boolean LOCAL_LOG = false;
    private static final float TWO_PI = (float) Math.PI * 2.0f;

    private final int mNumberOfVertices;
    private final int mGridY;
    private final int mGridX;
    private float mX = 0.0f;
    private float mY = 0.0f;
    private float mZ = 0.0f;
    private float mAmplitudeX = 0.0f;
    private float mAmplitudeY = 0.0f;
    private float mFrequencyX = 0.0f;
    private float mFrequencyY = 0.0f;
    private int mPeriodX = 1000;
    private int mPeriodY = 1000;
    private int mResId = 0;
    private float[] mMvpMatrix = new float[16];
    private float[] mModelMatrix = new float[16];
    private WaveShader mShader = null;
    private int mBufferHandle = 0;

    /**
     * Default constructor
     * @param gridX the amount of intersections (grid lines that intersect)
     * in the X direction in the grid.
     * Subtracting one from this value gives the number of strips in the grid.
     * Higher values yield smoother wave but takes up more memory
     * @param gridY the amount of intersections (grid lines that intersect)
     * in the Y direction in the grid.
     * Subtracting one from this value gives the number of strips in the grid.
     * Higher values yield smoother wave but takes up more memory
     */
    public Wave(int gridX, int gridY) {
        mGridY = gridY;
        mGridX = gridX;
        mNumberOfVertices = (mGridY - 1) * (mGridX - 1) * WaveShader.FLOATS_PER_VERTEX * 3;
    }

    @Override
    public void contextChanged(WallpaperRenderer renderer) {
        mShader = renderer.getShader(WaveShader.class);

        ByteBuffer vertexBuffer = ByteBuffer.allocateDirect(mNumberOfVertices
                * WaveShader.FLOATS_PER_VERTEX * WaveShader.BYTES_PER_FLOAT);
        // Set the ByteBuffer to order native byte order.
        vertexBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = vertexBuffer.asFloatBuffer();
        // Build the grid, two triangles per cell
        float stripsX = mGridX - 1;
        float stripsY = mGridY - 1;
        float y1;
        float y2;
        float x1;
        float x2;
        for (int y = 0; y < stripsY; y++) {
            y1 = (y / stripsY);
            y2 = ((y + 1) / stripsY);
            for (int x = 0; x < stripsX; x++) {
                x1 = (x / stripsX);
                x2 = ((x + 1) / stripsX);
                floatBuffer.put(x1);
                floatBuffer.put(y1);
                floatBuffer.put(x1);
                floatBuffer.put(y2);
                floatBuffer.put(x2);
                floatBuffer.put(y1);
                floatBuffer.put(x2);
                floatBuffer.put(y1);
                floatBuffer.put(x1);
                floatBuffer.put(y2);
                floatBuffer.put(x2);
                floatBuffer.put(y2);
            }
        }
        // Move the buffer position to 0
        floatBuffer.position(0);

        // Generate buffer handle
        int[] tempHandle = new int[1];
        GLES20.glGenBuffers(1, tempHandle, 0);
        mBufferHandle = tempHandle[0];

        // Bind buffer
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBufferHandle);
        // Put data into buffer and set it to static
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.capacity(), floatBuffer,
                GLES20.GL_STATIC_DRAW);

        // Unbind buffer
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    @Override
    public void render(WallpaperRenderer renderer, Scene scene, float[] mvpMatrix) {
        if (isEnabled()) {
            Texture texture = renderer.getTextureLibrary().getTexture(mResId);

            if (texture != null) {
                float width = texture.getWidth();
                float height = texture.getHeight();
                // Get offset from renderer
                float xOffset = renderer.getXOffset();
                // Set model matrix
                createIdentityMatrix(mModelMatrix);
                applyTranslation(mModelMatrix, xOffset);
                mModelMatrix[0] = width;
                mModelMatrix[5] = height;
                // This translation is required to center the wave
                mModelMatrix[12] -= width / 2.0f;
                mModelMatrix[13] -= height / 2.0f;
                // Create mvp matrix from model matrix, view matrix and projection matrix
                Matrix.multiplyMM(mMvpMatrix, 0, mvpMatrix, 0, mModelMatrix, 0);
                // We're going to render with this meshes specific shader
                renderer.useShader(mShader);
                // Set matrix
                mShader.setMatrix(mMvpMatrix);
                // Bind buffer
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBufferHandle);
                // Set vertices
                mShader.setVertices();
                // We'll always use gl texture 0
                mShader.setSampler(0);
                // Set amplitude
                mShader.setAmplitudes(mAmplitudeX, mAmplitudeY);
                // Set frequency
                mShader.setFrequencies(mFrequencyX, mFrequencyY);
                // Set phase
                float phaseX = (float) (renderer.getCurrentTimeMillis() % mPeriodX)
                        / mPeriodX * TWO_PI;
                float phaseY = ((float) (renderer.getCurrentTimeMillis() % mPeriodY)
                        / mPeriodY) * TWO_PI;
                mShader.setPhase(phaseX, phaseY);
                // Make texture "active"
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureName());
                // Draw vertices
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mNumberOfVertices);
                // Check for errors
                Utils.checkGlError("glDrawArrays");
                // Unbind buffer
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            }
        }
    }

    @Override
    public void getUsedBitmaps(Set<Integer> resIds) {
        // Only the one texture is used in this component
        resIds.add(mResId);
    }

    /**
     * Set the position of the wall
     * @param x the x offset (pixels)
     * @param y the y offset (pixels)
     */
    public void setPosition(float x, float y) {
        mX = x;
        mY = y;
    }

    /**
     * Set the distance from the z axis, this will give the effect of parallax
     * @param z the distance in pixels
     */
    public void setZ(float z) {
        mZ = z;
    }

    /**
     * Set the amplitude of the sine wave (pixels)
     * The higher the number, the larger the wave
     * @param x the number of pixels in the x direction
     * @param y the number of pixels in the y direction
     */
    public void setAmplitude(float x, float y) {
        mAmplitudeX = x;
        mAmplitudeY = y;
    }

    /**
     * Set the frequency of the wave
     * @param x the frequency in the x direction
     * @param y the frequency in the y direction
     */
    public void setFrequency(float x, float y) {
        mFrequencyX = x;
        mFrequencyY = y;
    }

    /**
     * Set the period of the wave in millis
     * The smaller the period, the faster the wave.
     * @param x the x period in millis
     * @param y the y period in millis
     */
    public void setPeriod(int x, int y) {
        mPeriodX = x;
        mPeriodY = y;
    }

    /**
     * Set the resource id of the textures
     * @param resId the resource id to set
     */
    public void setResId(int resId) {
        mResId = resId;
    }

    /**
     * Create an identity matrix (meaning that the matrix won't alter the coordinates)
     * @param matrix the matrix to affect
     */
    private void createIdentityMatrix(float[] matrix) {
        matrix[4] = matrix[8] = matrix[12] = matrix[1] = matrix[13] = matrix[2] = matrix[14] = matrix[3] = matrix[9] = matrix[7] = matrix[6] = matrix[11] = 0.0f;
        matrix[0] = matrix[5] = matrix[10] = matrix[15] = 1.0f;
    }

    /**
     * Apply translation to the model matrix depending on position and zOffset
     * @param modelMatrix the matrix to apply translation to
     * @param xOffset the x offset from -0.5 to 0.5 (or 0.0 to 1.0 depending on your point of reference)
     */
    private void applyTranslation(float[] modelMatrix, float xOffset) {
        modelMatrix[12] += mX - ((xOffset - 0.5f) * mZ);
        modelMatrix[13] += mY;
    }
}
