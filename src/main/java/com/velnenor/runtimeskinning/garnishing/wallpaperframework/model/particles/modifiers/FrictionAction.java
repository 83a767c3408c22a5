/*
 * On each update, multiplies every particle's velocity by mFactor raised to deltaTime, which damps
 * motion across the whole effect.
 */
package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modifiers;

import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.Particle;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.ParticleEffect;

/**
 * Slows down all particles by scaling their velocity.
 */
public class FrictionAction extends Modifier {

    private float mFactor;

    /**
     * Creates a friction action.
     * @param effect the effect to use this action.
     * @param life the lifetime of this action.
     * @param factor the factor of deceleration.
     */
    public FrictionAction(ParticleEffect effect, float life, float factor) {
        super(effect, life);
        mFactor = factor;
    }

    @Override
    public void update(float deltaTime) {
        super.update(deltaTime);

        // The exponent keeps the decay independent of frame length. With factor 0.5, one step of
        // 1.0 or two steps of 0.5 (0.5^0.5 squared) both halve the velocity. A factor of 1 changes
        // nothing, and a factor above 1 speeds particles up.
        float factor = (float) Math.pow(mFactor, deltaTime);
        for (Particle particle : mEffect.getParticles()) {
            particle.setVelocityX(particle.getVelocityX() * factor);
            particle.setVelocityY(particle.getVelocityY() * factor);
        }
    }

}
