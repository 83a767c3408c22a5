package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modules;

/**
 * A value of one particle property that changes throughout the particle's life.
 */
public interface Module {

    /**
     * Gets the value at a point of the particle's life.
     *
     * @param lifeProgress The normalized life, 0 at birth and 1 at death.
     * @return The value.
     */
    float getValue(float lifeProgress);
}
