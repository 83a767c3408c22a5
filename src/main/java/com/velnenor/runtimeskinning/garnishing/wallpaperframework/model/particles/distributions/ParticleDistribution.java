package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.distributions;

import android.graphics.PointF;

/**
 * Interface that the particle distribution must implement, in order for the particles to be placed
 * correctly.
 */
public interface ParticleDistribution {

    /**
     * Gets a position where a particle will be placed.
     * @param centerX The emitter's x.
     * @param centerY The emitter's y.
     * @return a new position.
     */
    PointF getPosition(float centerX, float centerY);

}
