package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles;

/**
 * A living component is a base class that has life between 0 and infinite.
 * A living component is considered "alive" as long as its life is greater than 0.
 * A living component can be killed, which sets it life to 0.
 */
public class LivingComponent {

    /**
     * The initial life this component was spawned with.
     */
    protected float mInitialLife = Float.POSITIVE_INFINITY;

    /**
     * The current life of this component.
     */
    protected float mLife = Float.POSITIVE_INFINITY;

    /**
     * Creates an instance of LivingComponent with infinite life.
     */
    public LivingComponent() {
        // Default life
    }

    /**
     * Creates an instance of LivingComponent with a specific initial life.
     * 
     * @param life The initial particle life, in seconds.
     */
    public LivingComponent(float life) {
        mInitialLife = life;
        mLife = life;
    }

    /**
     * Updates the life by subtracting delta time from the current life.
     * 
     * @param deltaTime The time since last update, in seconds.
     */
    public void update(float deltaTime) {
        mLife -= deltaTime;
    }

    /**
     * Returns whether this component is still alive.
     * 
     * @return True if alive, else False.
     */
    public boolean isAlive() {
        return mLife > 0;
    }

    /**
     * Kills this component by setting its life to 0.
     */
    public void kill() {
        mLife = 0;
    }

    /**
     * Sets the life of this component.
     * 
     * @param life The life, in seconds.
     */
    public void setLife(float life) {
        mLife = life;
        mInitialLife = life;
    }

    /**
     * Get the component's normalized life, i.e. a value from 0 to 1.
     * 
     * @return the normalized life.
     */
    public float getNormalizedLife() {
        return mInitialLife == Float.POSITIVE_INFINITY ? 0 : 1 - mLife / mInitialLife;
    }
}
