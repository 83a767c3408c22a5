/*
 * On each update, kills every particle of the effect on one side of a mWidth by mHeight rectangle
 * centred on (mX, mY): inside it normally, or outside it when mInverted is set. Only the centre can
 * be overridden; the size and the inversion are fixed at construction.
 */
package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modifiers;

import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.Particle;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.ParticleEffect;

/**
 * KillAction that kills all particles inside a rectangle centred on X and Y.
 */
public class RectangularKillAction extends Modifier {

    private float mX;
    private float mY;
    private final float mWidth;
    private final float mHeight;
    private final boolean mInverted;

    /**
     * Creates a RectangularKillAction.
     * @param effect the effect for this action.
     * @param life the life of this action.
     * @param x the center x of the rectangle.
     * @param y the center y of the rectangle.
     * @param width the width of the rectangle.
     * @param height the height of the rectangle.
     * @param inverted if true, it will instead kill all particles outside of the rectangle.
     */
    public RectangularKillAction(ParticleEffect effect, float life, float x, float y, float width,
                                 float height, boolean inverted) {
        super(effect, life);
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
        mInverted = inverted;
    }

    @Override
    protected void onOverrideX(float x) {
        mX = x;
    }

    @Override
    protected void onOverrideY(float y) {
        mY = y;
    }

    @Override
    public void update(float deltaTime) {
        super.update(deltaTime);

        for (Particle particle : mEffect.getParticles()) {
            // As in KillAction, a particle exactly on the edge counts as outside.
            boolean inside = Math.abs(mX - particle.getX()) < mWidth / 2
                    && Math.abs(mY - particle.getY()) < mHeight / 2;
            if (inside != mInverted) {
                particle.kill();
            }
        }
    }

}
