/*
 * On each update, kills every particle of the effect on one side of a circle around (mX, mY):
 * inside it normally, or outside it when mInverted is set. Only the center can be overridden; the
 * radius and the inversion are fixed at construction.
 */
package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modifiers;

import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.Particle;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.ParticleEffect;

/**
 * KillAction that kills all particles inside a radius of X and Y.
 */
public class KillAction extends Modifier {

    private float mX;
    private float mY;
    private final float mRadius;
    private final boolean mInverted;

    /**
     * Creates a KillAction.
     * @param effect the effect for this action.
     * @param life the life of this action.
     * @param x the center x of the kill.
     * @param y the center y of the kill.
     * @param radius the kill radius.
     * @param inverted if true, it will instead kill all particles outside of the radius.
     */
    public KillAction(ParticleEffect effect, float life, float x, float y, float radius,
                      boolean inverted) {
        super(effect, life);
        mX = x;
        mY = y;
        mRadius = radius;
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
            // Comparing the two booleans with != works as XOR. When not inverted, particles
            // strictly inside are killed; when inverted, all others are killed. A particle exactly
            // on the radius counts as outside.
            if ((Math.hypot(mX - particle.getX(), mY - particle.getY()) < mRadius != mInverted)) {
                particle.kill();
            }
        }
    }

}
