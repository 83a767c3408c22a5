/*
 * Picks a uniformly random angle and returns the point exactly mRadius from the given center, so
 * particles start on the circle's edge and never inside it.
 */
package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.distributions;

import android.graphics.PointF;

import java.util.Random;

/**
 * Distributes particles on the edge of a circle.
 */
public class CircleDistribution implements ParticleDistribution {

    private static final Random RAND = new Random();

    private final float mRadius;

    /**
     * Creates a circle distribution.
     * @param radius the radius of the circle.
     */
    public CircleDistribution(float radius) {
        mRadius = radius;
    }

    @Override
    public PointF getPosition(float centerX, float centerY) {
        // The angle lies in [0, 2π). For example, an angle of π/2 with radius 10 around (0, 0)
        // gives (0, 10).
        double direction = RAND.nextDouble() * Math.PI * 2;
        return new PointF(centerX + (mRadius * (float) Math.cos(direction)),
                centerY + (mRadius * (float) Math.sin(direction)));
    }

}
