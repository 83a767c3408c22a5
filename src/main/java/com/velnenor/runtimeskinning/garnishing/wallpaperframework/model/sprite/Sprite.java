package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.sprite;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.velnenor.runtimeskinning.garnishing.wallpaperframework.Utils;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.Component;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.Path;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.Scene;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.TextureAnimation;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.ParticleShader;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.rendering.Texture;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.rendering.WallpaperRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Set;

/**
 * A component that renders a textured quad the size of its texture, optionally moved along a
 * {@link Path} and with its texture switched by a {@link TextureAnimation}.
 */
public class Sprite extends Component {

    private static final int VERTICES = 4;

    private final int mResId;
    private final TextureAnimation mTextureAnimation;
    private final Path mPath;
    private final Path.Transformation mTransformation = new Path.Transformation();

    private float mX = 0.0f;
    private float mY = 0.0f;
    private float mZ = 0.0f;

    private final float[] mModelMatrix = new float[16];
    private final float[] mMvpMatrix = new float[16];

    private final FloatBuffer mVertexBuffer = createBuffer(VERTICES * ParticleShader.FLOATS_PER_VERTEX);
    private final FloatBuffer mUvBuffer = createBuffer(VERTICES * ParticleShader.FLOATS_PER_UV);
    private final FloatBuffer mColorBuffer = createBuffer(VERTICES * ParticleShader.FLOATS_PER_COLOR);

    private ParticleShader mShader = null;

    /**
     * Creates a sprite.
     * @param resId the drawable resource id of the texture, or 0 if the animation is used.
     * @param textureAnimation the texture animation, or null to always show resId.
     * @param path the path along which the sprite moves, or null if it stands still.
     */
    public Sprite(int resId, TextureAnimation textureAnimation, Path path) {
        mResId = resId;
        mTextureAnimation = textureAnimation;
        mPath = path;
        // Top left, bottom left, bottom right and top right corners of the texture, y down.
        mUvBuffer.put(new float[] {0, 0, 0, 1, 1, 1, 1, 0}).position(0);
    }

    @Override
    public void contextChanged(WallpaperRenderer renderer) {
        mShader = renderer.getShader(ParticleShader.class);
    }

    @Override
    public void render(WallpaperRenderer renderer, Scene scene, float[] mvpMatrix) {
        if (!isEnabled()) {
            return;
        }

        long time = renderer.getCurrentTimeMillis();
        int resId = mTextureAnimation != null ? mTextureAnimation.getFrame(time) : mResId;
        Texture texture = renderer.getTextureLibrary().getTexture(resId);
        if (texture == null) {
            return;
        }

        // A quad the size of the texture, centred on the origin
        float halfWidth = texture.getWidth() / 2f;
        float halfHeight = texture.getHeight() / 2f;
        mVertexBuffer.put(-halfWidth).put(-halfHeight).put(-halfWidth).put(halfHeight)
                .put(halfWidth).put(halfHeight).put(halfWidth).put(-halfHeight).position(0);

        // Move it along the path, then to its position, shifted by parallax
        if (mPath != null) {
            mPath.getTransformation(time, mTransformation);
        }
        mTransformation.getMatrix(mModelMatrix);
        mModelMatrix[12] += mX - (renderer.getXOffset() - 0.5f) * mZ;
        mModelMatrix[13] += mY;
        Matrix.multiplyMM(mMvpMatrix, 0, mvpMatrix, 0, mModelMatrix, 0);

        // White, faded by the path's alpha
        float alpha = mTransformation.getAlpha();
        for (int i = 0; i < VERTICES; i++) {
            mColorBuffer.put(1f).put(1f).put(1f).put(alpha);
        }
        mColorBuffer.position(0);

        renderer.useShader(mShader);
        mShader.setMatrix(mMvpMatrix);
        mShader.setVertices(mVertexBuffer);
        mShader.setUvs(mUvBuffer);
        mShader.setColor(mColorBuffer);
        mShader.setSampler(0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureName());
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, VERTICES);
        Utils.checkGlError("glDrawArrays");
    }

    @Override
    public void getUsedBitmaps(Set<Integer> resIds) {
        if (mTextureAnimation != null) {
            mTextureAnimation.getUsedBitmaps(resIds);
        } else {
            resIds.add(mResId);
        }
    }

    /**
     * Set the position of the sprite's centre
     * @param x the x position (pixels)
     * @param y the y position (pixels)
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

    private static FloatBuffer createBuffer(int floats) {
        return ByteBuffer.allocateDirect(floats * ParticleShader.BYTES_PER_FLOAT)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
}
