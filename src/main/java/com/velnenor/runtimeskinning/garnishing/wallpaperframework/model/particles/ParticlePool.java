package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles;

/**
 * Internal Particle pool that prevents volatile memory allocation.
 */
public final class ParticlePool {

    private static int POOL_SIZE = 200;

    private static Particle[] sParticles = new Particle[POOL_SIZE];

    private static int sPosition = 0;

    private ParticlePool() {
    }

    /**
     * @return A new or recycled particle.
     */
    public static Particle take() {
        if (sPosition > 0) {
            sPosition--;
            return sParticles[sPosition];
        } else {
            return new Particle();
        }
    }

    /**
     * @param p The particle to return.
     */
    public static void put(Particle p) {
        if (sPosition < POOL_SIZE) {
            p.reset();
            sParticles[sPosition] = p;
            sPosition++;
        }
    }
    
}
