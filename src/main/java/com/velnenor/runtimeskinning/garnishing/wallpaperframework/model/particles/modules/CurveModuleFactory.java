package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modules;

/**
 * Creates modules that go from a start value to an end value over the particle's life, where the
 * share of the way follows a curve. The curve's points, 0 to 1, are spread evenly over the life
 * and joined by straight lines.
 */
public class CurveModuleFactory extends LinearModuleFactory {

    private final float[] mCurve;

    private CurveModuleFactory(float[] curve, float min, float max, float endMin, float endMax) {
        super(min, max, endMin, endMax);
        mCurve = curve;
    }

    public static CurveModuleFactory createMinMax(float[] curve, float min, float max,
            float endMin, float endMax) {
        return new CurveModuleFactory(curve, min, max, endMin, endMax);
    }

    public static CurveModuleFactory createConstant(float[] curve, float start, float end) {
        return new CurveModuleFactory(curve, start, start, end, end);
    }

    @Override
    protected float share(float lifeProgress) {
        float position = Math.max(0f, Math.min(1f, lifeProgress)) * (mCurve.length - 1);
        int index = Math.min((int) position, mCurve.length - 2);
        float fraction = position - index;
        return mCurve[index] + (mCurve[index + 1] - mCurve[index]) * fraction;
    }
}
