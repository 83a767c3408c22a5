package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles;

/**
 * Base class storing common movement data, e.g. for {@link Particle}.
 */
public class ParticleBase extends LivingComponent {

    /**
     * The local x coordinate of the particle.
     */
    protected float mX = 0;

    /**
     * The local y coordinate of the particle.
     */
    protected float mY = 0;

    /**
     * The particle's speed in the local x dimension.
     */
    protected float mVelocityX = 0;

    /**
     * The particle's speed in the local y dimension.
     */
    protected float mVelocityY = 0;

    /**
     * Whether or not this particle is stationary.
     */
    protected boolean mStationary;

    /**
     * Updates the particle.
     * 
     * @param deltaTime The time since last update, in seconds.
     */
    @Override
    public void update(float deltaTime) {
        mLife -= deltaTime;
        mX += mVelocityX * deltaTime;
        mY += mVelocityY * deltaTime;
    }

    /**
     * Gets the particle local x coordinate.
     * 
     * @return The coordinate.
     */
    public float getX() {
        return mX;
    }

    /**
     * Sets the particle local x coordinate.
     * 
     * @param x The coordinate.
     */
    public void setX(float x) {
        mX = x;
    }

    /**
     * Gets the particle local y coodinate.
     * 
     * @return The coordinate.
     */
    public float getY() {
        return mY;
    }

    /**
     * Sets the particle local y coordinate.
     * 
     * @param y The coordinate.
     */
    public void setY(float y) {
        mY = y;
    }

    /**
     * Sets the particle local coordinates.
     * 
     * @param x The x coordinate.
     * @param y The y coordinate.
     */
    public void setPosition(float x, float y) {
        mX = x;
        mY = y;
    }

    /**
     * Moves the particle with a delta.
     * 
     * @param dx The x delta.
     * @param dy The y delta.
     */
    public void move(float dx, float dy) {
        mX += dx;
        mY += dy;
    }

    /**
     * Gets the particle velocity on its local x axis.
     * 
     * @return The velocity.
     */
    public float getVelocityX() {
        return mVelocityX;
    }

    /**
     * Sets the particle velocity on its local x axis.
     * 
     * @param vx The velocity.
     */
    public void setVelocityX(float vx) {
        mVelocityX = vx;
    }

    /**
     * Gets the particle velocity on its local y axis.
     * 
     * @return The velocity.
     */
    public float getVelocityY() {
        return mVelocityY;
    }

    /**
     * Sets the particle velocity on its local y axis.
     * 
     * @param vy The velocity.
     */
    public void setVelocityY(float vy) {
        mVelocityY = vy;
    }

    /**
     * Sets the particle velocity.
     * 
     * @param vx The x component of the velocity.
     * @param vy The y component of the velocity.
     */
    public void setVelocity(float vx, float vy) {
        mVelocityX = vx;
        mVelocityY = vy;
    }

    /**
     * Gets the speed of the particle.
     * 
     * @return The speed of the particle, i.e. the magnitude of its velocity.
     */
    public float getSpeed() {
        return (float) Math.hypot(mVelocityX, mVelocityY);
    }

    /**
     * Gets the direction the particle is moving in.
     * 
     * @return The angle in radians.
     */
    public float getDirection() {
        return (float) Math.atan2(-mVelocityY, mVelocityX);
    }

    /**
     * Sets the speed of the particle, maintaining its current direction.
     * If the particle does not move, the new velocity will be on the positive x axis.
     * 
     * @param speed The speed in pixels per second.
     */
    public void setSpeed(float speed) {
        float s = getSpeed();
        if (s == 0) {
            mVelocityX = speed;
            mVelocityY = 0;
        } else {
            float scale = speed / s;
            mVelocityX *= scale;
            mVelocityY *= scale;
        }
    }

    /**
     * Sets the direction of the particle, maintaining its current speed.
     * If the particle's speed is 0, the direction set will essentially be ignored.
     * 
     * @param direction The direction in radians.
     */
    public void setDirection(float direction) {
        float speed = getSpeed();
        mVelocityX = (float) Math.cos(direction) * speed;
        mVelocityY = -speed * (float) Math.sin(direction);
    }

    /**
     * Sets the speed and direction of the particle.
     * 
     * @param speed The speed in pixels per second.
     * @param direction The direction in radians.
     */
    public void setSpeedDirection(float speed, float direction) {
        mVelocityX = (float) Math.cos(direction) * speed;
        mVelocityY = -speed * (float) Math.sin(direction);
    }

    /**
     * Affects the particle velocity.
     * 
     * @param deltaVX The x component of the acceleration.
     * @param deltaVY The y component of the acceleration.
     */
    public void accelerate(float deltaVX, float deltaVY) {
        this.mVelocityX += deltaVX;
        this.mVelocityY += deltaVY;
    }

    /**
     * Affects the particle velocity given a direction and a scalar.
     * 
     * @param deltaV The scalar of the acceleration.
     * @param direction The direction of the acceleration.
     */
    public void accelerateDirection(float deltaV, float direction) {
        this.mVelocityX += (float) Math.cos(direction) * deltaV;
        this.mVelocityY -= (float) Math.sin(direction) * deltaV;
    }
}
