/*
 * On each update, adds the same velocity change, mAcceleration × deltaTime in direction
 * mDirection, to every particle in the effect. The speed and direction override hooks let a
 * dispatched event change the pull's strength and direction.
 */
package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modifiers;

import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.Particle;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.ParticleEffect;

/**
 * Class that applies gravity to all particles in the effect.
 */
public class GravityAction extends Modifier {

    private float mAcceleration;
    private float mDirection;

    /**
     * The constructor of the GravityAction.
     * @param effect the effect to use the action.
     * @param life the life of the action.
     * @param acceleration the acceleration to apply.
     * @param direction the direction to apply it in.
     */
    public GravityAction(ParticleEffect effect, float life, float acceleration, float direction) {
        super(effect, life);
        mAcceleration = acceleration;
        mDirection = direction;
    }

    @Override
    protected void onOverrideSpeed(float speed) {
        mAcceleration = speed;
    }

    @Override
    protected void onOverrideDirection(float direction) {
        mDirection = direction;
    }

    @Override
    public void update(float deltaTime) {
        super.update(deltaTime);

        // The value is computed once per update because it is the same for every particle. For
        // example, acceleration 9.8 and deltaTime 0.016 add about 0.157 per frame.
        float gravity = mAcceleration * deltaTime;
        for (Particle particle : mEffect.getParticles()) {
            particle.accelerateDirection(gravity, mDirection);
        }
    }

}
