/*
 * Returns a uniformly random point inside an mWidth by mHeight rectangle centered on the given
 * point, drawing each axis independently.
 */
package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.distributions;

import android.graphics.PointF;

import java.util.Random;

/**
 * Class that distributes particles randomly over a rectangle.
 */
public class RectangleDistribution implements ParticleDistribution {

    private static final Random RAND = new Random();

    private final float mWidth;
    private final float mHeight;

    /**
     * The constructor of a rectangle distribution.
     * @param width the width of the rectangle.
     * @param height the height of the rectangle.
     */
    public RectangleDistribution(float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public PointF getPosition(float centerX, float centerY) {
        // nextFloat is in [0, 1), so x falls in [centerX - w/2, centerX + w/2). A width of 4
        // around 10 gives values from 8 up to just under 12.
        return new PointF(centerX - mWidth / 2 + RAND.nextFloat() * mWidth,
                centerY - mHeight / 2 + RAND.nextFloat() * mHeight);
    }

}
