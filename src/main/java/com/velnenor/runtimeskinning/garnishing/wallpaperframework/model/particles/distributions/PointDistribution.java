/*
 * Returns a fresh point at the given coordinates, so every particle starts exactly at the emitter
 * with no spread.
 */
package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.distributions;

import android.graphics.PointF;

/**
 * Class that distributes all particles right at the emitter.
 */
public class PointDistribution implements ParticleDistribution {

    @Override
    public PointF getPosition(float x, float y) {
        return new PointF(x, y);
    }

}
