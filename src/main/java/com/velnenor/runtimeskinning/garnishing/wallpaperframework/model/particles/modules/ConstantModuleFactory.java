package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modules;

import java.util.Random;

/**
 * Creates constant values, drawn at random between a min and a max.
 */
public class ConstantModuleFactory implements ModuleFactory {

    private static final Random RAND = new Random();

    private final float mMin;
    private final float mMax;

    private ConstantModuleFactory(float min, float max) {
        mMin = min;
        mMax = max;
    }

    public static ConstantModuleFactory createConstant(float value) {
        return new ConstantModuleFactory(value, value);
    }

    public static ConstantModuleFactory createMinMax(float min, float max) {
        return new ConstantModuleFactory(min, max);
    }

    @Override
    public boolean createsConstants() {
        return true;
    }

    @Override
    public float constant() {
        // Equal bounds are returned as they are, so an infinite value stays infinite.
        return mMin == mMax ? mMin : mMin + RAND.nextFloat() * (mMax - mMin);
    }

    @Override
    public Module module() {
        return null;
    }
}
