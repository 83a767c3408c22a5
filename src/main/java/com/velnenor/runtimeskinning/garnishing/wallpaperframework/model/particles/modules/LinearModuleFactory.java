package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modules;

import java.util.Random;

/**
 * Creates modules that go in a straight line from a start value to an end value over the
 * particle's life. Start and end are drawn at random between their min and max.
 */
public class LinearModuleFactory implements ModuleFactory {

    private static final Random RAND = new Random();

    private final float mMin;
    private final float mMax;
    private final float mEndMin;
    private final float mEndMax;

    protected LinearModuleFactory(float min, float max, float endMin, float endMax) {
        mMin = min;
        mMax = max;
        mEndMin = endMin;
        mEndMax = endMax;
    }

    public static LinearModuleFactory createMinMax(float min, float max, float endMin,
            float endMax) {
        return new LinearModuleFactory(min, max, endMin, endMax);
    }

    public static LinearModuleFactory createConstant(float start, float end) {
        return new LinearModuleFactory(start, start, end, end);
    }

    @Override
    public boolean createsConstants() {
        return false;
    }

    @Override
    public float constant() {
        return random(mMin, mMax);
    }

    @Override
    public Module module() {
        final float start = random(mMin, mMax);
        final float end = random(mEndMin, mEndMax);
        return new Module() {
            @Override
            public float getValue(float lifeProgress) {
                return start + (end - start) * share(lifeProgress);
            }
        };
    }

    /**
     * The share of the way from start to end at a point of the particle's life.
     *
     * @param lifeProgress The normalized life, 0 at birth and 1 at death.
     * @return The share, 0 at the start value and 1 at the end value.
     */
    protected float share(float lifeProgress) {
        return lifeProgress;
    }

    private static float random(float min, float max) {
        return min + RAND.nextFloat() * (max - min);
    }
}
