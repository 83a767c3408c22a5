/*
 * On each update, pulls every particle of the effect that lies within mRadius of (mX, mY) toward
 * that point. The pull weakens linearly to zero at the edge of the radius. The X, Y and speed
 * override hooks let a dispatched event move the attractor or change its strength after creation.
 */
package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modifiers;

import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.Particle;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.ParticleEffect;

/**
 * Class that attracts particles within a certain range to a point.
 */
public class AttractAction extends Modifier {

    private float mX;
    private float mY;
    private float mAcceleration;
    private float mRadius;

    /**
     * Creates an attract action.
     * @param effect the effect to use this action.
     * @param life the lifetime of this action.
     * @param x the X coordinate of the attractor.
     * @param y the Y coordinate of the attractor.
     * @param acceleration the acceleration of the attraction.
     * @param radius the radius of the attraction.
     */
    public AttractAction(ParticleEffect effect, float life, float x, float y, float acceleration,
                         float radius) {
        super(effect, life);
        mX = x;
        mY = y;
        mAcceleration = acceleration;
        mRadius = radius;
    }

    @Override
    protected void onOverrideX(float x) {
        mX = x;
    }

    @Override
    protected void onOverrideY(float y) {
        mY = y;
    }

    /**
     * Here the dispatched speed replaces the attraction strength, not a particle speed.
     */
    @Override
    protected void onOverrideSpeed(float speed) {
        mAcceleration = speed;
    }

    @Override
    public void update(float deltaTime) {
        super.update(deltaTime);

        for (Particle particle : mEffect.getParticles()) {
            float dx = mX - particle.getX();
            float dy = mY - particle.getY();

            float distance = (float) Math.hypot(dx, dy);
            // The test is strict, so a particle exactly on the radius is not pulled, and a radius
            // of 0 or less attracts nothing.
            if (distance < mRadius) {
                // For example, strength 2, radius 100, distance 25 and deltaTime 0.5 give 2 × 0.75
                // × 0.5 = 0.75. The velocity change is the offset times this value, so it grows
                // with dx and dy rather than following a unit direction. At distance 0 the offset
                // is zero and nothing changes.
                float acceleration = mAcceleration * (1 - (distance / mRadius)) * deltaTime;
                particle.accelerate(dx * acceleration, dy * acceleration);
            }
        }
    }

}
