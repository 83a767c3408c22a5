package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles;

import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modifiers.Modifier;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modules.Module;

import java.nio.FloatBuffer;

/**
 * A particle is a simple sub component of a {@link ParticleEffect}.
 */
public class Particle extends ParticleBase {

    private float[] mVertices = new float[8];
    private float[] mUv = new float[] {
            1, 0, 1, 1, 0, 1, 0, 0
    };

    private float mAngle = 0.0f;
    private float mAngularVelocity = 0.0f;
    private float mScale = 1.0f;
    private float[] mColor = new float[] {
            1.0f, 1.0f, 1.0f, 1.0f
    };

    private Module mAngleModule = null;
    private Module mAngularVelocityModule = null;
    private Module mScaleModule = null;
    private Module[] mColorModule = null;
    private Module mFrameModule = null;
    private int mTextureRows = 1;
    private int mTextureColumns = 1;
    private int mSpecificTextureRow = -1;

    private boolean mLockAngleToDirection = false;

    private Modifier mSubModifierOnBirth = null;
    private Modifier mSubModifierOnDeath = null;

    /**
     * Updates the particle.
     * 
     * @param deltaTime The time since last update, in seconds.
     * @param vertexBuffer The vertex buffer to render this into. Particles are rendered as quads by
     *            default.
     * @param uvBuffer The UV buffer containing coordinates into the effect's texture.
     * @param colorBuffer The color buffer for this particle, i.e. particle-specific coloring.
     *            Defaults to white.
     * @param halfWidth Particle width divided by 2.
     * @param halfHeight Particle height divided by 2.
     */
    public void update(float deltaTime, FloatBuffer vertexBuffer, FloatBuffer uvBuffer,
            FloatBuffer colorBuffer, float halfWidth, float halfHeight) {

        applyModules();

        mAngle += mAngularVelocity * deltaTime;
        super.update(deltaTime);

        colorBuffer.put(mColor);
        colorBuffer.put(mColor);
        colorBuffer.put(mColor);
        colorBuffer.put(mColor);

        if (mFrameModule != null) {
            halfWidth /= mTextureColumns;
            halfHeight /= mTextureRows;
        }

        mVertices[0] = -halfWidth;
        mVertices[1] = -halfHeight;
        mVertices[2] = -halfWidth;
        mVertices[3] = halfHeight;
        mVertices[4] = halfWidth;
        mVertices[5] = halfHeight;
        mVertices[6] = halfWidth;
        mVertices[7] = -halfHeight;

        if (mLockAngleToDirection) {
            mAngle = getDirection();
        }
        float cos = (float) Math.cos(mAngle);
        float sin = (float) Math.sin(mAngle);
        transformVertex(mVertices, 0, mScale, cos, sin, mX, mY);
        transformVertex(mVertices, 2, mScale, cos, sin, mX, mY);
        transformVertex(mVertices, 4, mScale, cos, sin, mX, mY);
        transformVertex(mVertices, 6, mScale, cos, sin, mX, mY);

        vertexBuffer.put(mVertices);
        uvBuffer.put(mUv);
        
        if (mSubModifierOnBirth != null) {
            if (mSubModifierOnBirth.isAlive()) {
                mSubModifierOnBirth.dispatchOverride(mX, mY, getSpeed(), getDirection());
            } else {
                mSubModifierOnBirth = null;
            }
        }
    }

    /**
     * Do not call. Invoked from parent effect when this particle is spawned.
     */
    public void onBirth() {
        if (mSubModifierOnBirth != null) {
            mSubModifierOnBirth.dispatchOverride(mX, mY, getSpeed(), getDirection());
            mSubModifierOnBirth.addToEffect();
        }
    }

    /**
     * Do not call. Invoked from parent effect when this particle is removed.
     * 
     * @param silent When true, signals that this onDeath notification does not originate from this
     *            particle reaching zero life, but rather from being killed by the parent effect.
     */
    public void onDeath(boolean silent) {
        if (mSubModifierOnBirth != null) {
            mSubModifierOnBirth.removeFromEffect();
        }
        if (!silent && mSubModifierOnDeath != null) {
            mSubModifierOnDeath.dispatchOverride(mX, mY, getSpeed(), getDirection());
            mSubModifierOnDeath.addToEffect();
        }
    }

    /**
     * Resets this particle to default values.
     */
    public void reset() {
        mX = 0;
        mY = 0;
        mVelocityX = 0;
        mVelocityY = 0;
        mLife = 0;
        mInitialLife = 0;
        mUv = new float[] {
                1, 0, 1, 1, 0, 1, 0, 0
        };
        mAngle = 0.0f;
        mAngularVelocity = 0.0f;
        mScale = 1.0f;
        mColor = new float[] {
                1.0f, 1.0f, 1.0f, 1.0f
        };
        mAngleModule = null;
        mAngularVelocityModule = null;
        mScaleModule = null;
        mColorModule = null;
        mFrameModule = null;
        mTextureRows = 1;
        mTextureColumns = 1;
        mSpecificTextureRow = -1;

        mLockAngleToDirection = false;

        mSubModifierOnBirth = null;
        mSubModifierOnDeath = null;
    }

    /**
     * Gets this particle's angle (rotation).
     * 
     * @return The angle, in radians.
     */
    public float getAngle() {
        return mAngle;
    }

    /**
     * Sets this particle's angle (rotation).
     * 
     * @param angle The angle to set. Overwritten on update if an angle module is attached to
     *            this particle.
     */
    public void setAngle(float angle) {
        mAngle = angle;
    }

    /**
     * Gets this particle's angular velocity (change of rotation).
     * 
     * @return The current angular velocity.
     */
    public float getAngularVelocity() {
        return mAngularVelocity;
    }

    /**
     * Sets this particle's angular velocity (change of rotation).
     * 
     * @param angularVelocity The angular velocity to set. Overwritten on update if an angular
     *            velocity module is attached to this particle.
     */
    public void setAngularVelocity(float angularVelocity) {
        mAngularVelocity = angularVelocity;
    }

    /**
     * Gets this particle's scale, defaults to 1.0.
     * 
     * @return The scale currently set for this particle.
     */
    public float getScale() {
        return mScale;
    }

    /**
     * Sets this particle's scale (multiplier on size).
     * 
     * @param scale The scale, which is overwritten on update if a scale module is attached to
     *            this particle.
     */
    public void setScale(float scale) {
        mScale = scale;
    }

    /**
     * Gets this particle's color.
     * 
     * @return The color, as an RGBA float quadruplet.
     */
    public float[] getColor() {
        return mColor;
    }

    /**
     * Sets this particle's color.
     * 
     * @param color The color to use, as an RGBA float quadruplet. Overwritten on update if
     *            color modules are attached to this particle.
     */
    public void setColor(float[] color) {
        mColor = color;
    }

    /**
     * Gets the angle module assigned to this particle.
     * 
     * @return The angle module, or null if none is assigned.
     */
    public Module getAngleModule() {
        return mAngleModule;
    }

    /**
     * Attaches an angle module with this particle.
     * 
     * @param angleModule The module to attach. One module acts on one variable for one particle.
     */
    public void setAngleModule(Module angleModule) {
        mAngleModule = angleModule;
    }

    /**
     * Gets the angular velocity module assigned to this particle.
     * 
     * @return The angular velocity module, or null if none is assigned.
     */
    public Module getAngularVelocityModule() {
        return mAngularVelocityModule;
    }

    /**
     * Attaches an angular velocity module with this particle.
     * 
     * @param angularVelocityModule The module to attach. One module acts on one variable for
     *            one particle.
     */
    public void setAngularVelocityModule(Module angularVelocityModule) {
        mAngularVelocityModule = angularVelocityModule;
    }

    /**
     * Gets the scale module assigned to this particle.
     * 
     * @return The scale module, or null if none is assigned.
     */
    public Module getScaleModule() {
        return mScaleModule;
    }

    /**
     * Attaches a scale module with this particle.
     * 
     * @param scaleModule The module to attach. One module acts on one variable for one particle.
     */
    public void setScaleModule(Module scaleModule) {
        mScaleModule = scaleModule;
    }

    /**
     * Gets the color modules assigned to this particle, one for each RGBA channel.
     * 
     * @return The color module array, or null if none is assigned.
     */
    public Module[] getColorModule() {
        return mColorModule;
    }

    /**
     * Attaches modules to this particle's color.
     * 
     * @param colorModule The color module array. 4 modules are used, one for each RGBA channel,
     *            and must therefore be provided in that order.
     */
    public void setColorModule(Module[] colorModule) {
        mColorModule = colorModule;
    }

    /**
     * Returns whether this particle is locked in angle to its direction.
     * 
     * @return True if locked, else False.
     */
    public boolean getLockAngleToDirection() {
        return mLockAngleToDirection;
    }

    /**
     * Gets the frame module assigned to this particle.
     * 
     * @return The frame module, or null if none is assigned.
     */
    public Module getFrameModule() {
        return mFrameModule;
    }

    /**
     * Attaches a frame module with this particle. Only used together with particle textures
     * split into rows and columns of frames.
     * 
     * @param frameModule The module to attach. One module acts on one variable for one particle.
     */
    public void setFrameModule(Module frameModule) {
        mFrameModule = frameModule;
    }

    /**
     * Gets the current texture rows to be used for this particle.
     * 
     * @return The current texture rows, defaults to 1.
     */
    public int getTextureRows() {
        return mTextureRows;
    }

    /**
     * Sets the number of texture rows to be used for this particle.
     * 
     * @param rows The number of rows, defaults to 1 (single frame).
     */
    public void setTextureRows(int rows) {
        mTextureRows = rows;
    }

    /**
     * Gets the current texture columns to be used for this particle.
     * 
     * @return The current texture columns, defaults to 1.
     */
    public int getTextureColumns() {
        return mTextureColumns;
    }

    /**
     * Sets the number of texture columns to be used for this particle.
     * 
     * @param columns The number of columns, defaults to 1 (single frame).
     */
    public void setTextureColumns(int columns) {
        mTextureColumns = columns;
    }

    /**
     * Gets the constant texture row assigned to this particle, if any.
     * 
     * @return The constant particle texture row, or -1 if none.
     */
    public int getSpecificTextureRow() {
        return mSpecificTextureRow;
    }

    /**
     * Set a constant row to use from the source texture. When set, the frame module only
     * selects the column within this row.
     * 
     * @param row The constant row to use for this particle. Defaults to -1 (no constant row).
     */
    public void setSpecificTextureRow(int row) {
        mSpecificTextureRow = row;
    }

    /**
     * When locked, this particle's angle will always be same as its direction.
     * 
     * @param lockAngleToDirection True to lock, else False.
     */
    public void setLockAngleToDirection(boolean lockAngleToDirection) {
        mLockAngleToDirection = lockAngleToDirection;
    }

    /**
     * Gets the sub modifier that this particle spawns on birth.
     * 
     * @return The sub modifier, or null if none is set.
     */
    public Modifier getSubModifierOnBirth() {
        return mSubModifierOnBirth;
    }

    /**
     * Sets the modifier that this particle spawns on birth.
     * 
     * @param subModifierOnBirth The modifier to spawn when this particle is created.
     */
    public void setSubModifierOnBirth(Modifier subModifierOnBirth) {
        mSubModifierOnBirth = subModifierOnBirth;
    }

    /**
     * Gets the sub modifier that this particle spawns on death.
     * 
     * @return The sub modifier, or null if none is set.
     */
    public Modifier getSubModifierOnDeath() {
        return mSubModifierOnDeath;
    }

    /**
     * Sets the modifier that this particle spawns on death.
     * 
     * @param subModifierOnDeath The modifier to spawn when this particle expires.
     */
    public void setSubModifierOnDeath(Modifier subModifierOnDeath) {
        mSubModifierOnDeath = subModifierOnDeath;
    }

    private void applyModules() {
        float lifeProgress = getNormalizedLife();

        if (mAngleModule != null) {
            mAngle = mAngleModule.getValue(lifeProgress);
        }
        if (mAngularVelocityModule != null) {
            mAngularVelocity = mAngularVelocityModule.getValue(lifeProgress);
        }
        if (mScaleModule != null) {
            mScale = mScaleModule.getValue(lifeProgress);
        }
        if (mColorModule != null) {
            mColor[0] = mColorModule[0].getValue(lifeProgress);
            mColor[1] = mColorModule[1].getValue(lifeProgress);
            mColor[2] = mColorModule[2].getValue(lifeProgress);
            mColor[3] = mColorModule[3].getValue(lifeProgress);
        }
        if (mFrameModule != null) {
            int row;
            int column;
            if (mSpecificTextureRow >= 0) {
                row = mSpecificTextureRow;
                column = (int) (mTextureColumns * mFrameModule.getValue(lifeProgress));
                if (column == mTextureColumns) {
                    column--;
                }
            } else {
                int numFrames = mTextureRows * mTextureColumns;
                int frame = (int) (numFrames * mFrameModule.getValue(lifeProgress));
                if (frame == numFrames) {
                    frame--;
                }
                row = frame / mTextureColumns;
                column = frame % mTextureColumns;
            }

            float stepSizeColumns = 1.0f / mTextureColumns;
            float stepSizeRows = 1.0f / mTextureRows;
            float columnMin = stepSizeColumns * column;
            float columnMax = columnMin + stepSizeColumns;
            float rowMin = stepSizeRows * row;
            float rowMax = rowMin + stepSizeRows;
            mUv[0] = columnMin;
            mUv[1] = rowMin;
            mUv[2] = columnMin;
            mUv[3] = rowMax;
            mUv[4] = columnMax;
            mUv[5] = rowMax;
            mUv[6] = columnMax;
            mUv[7] = rowMin;
        }
    }

    private void transformVertex(float[] v, int offset, float scale, float cos, float sin,
            float dX, float dY) {

        float x = v[offset];
        float y = v[offset + 1];

        x *= scale;
        y *= scale;

        float xNew = x * cos + y * sin;
        y = -x * sin + y * cos;
        x = xNew;

        x += dX;
        y += dY;

        v[offset] = x;
        v[offset + 1] = y;
    }
}
