package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modules;

/**
 * Creates the values of one particle property for the particles of an emitter.
 */
public interface ModuleFactory {

    /**
     * @return True if the property keeps its start value, i.e. {@link #module()} gives null.
     */
    boolean createsConstants();

    /**
     * @return A start value for a new particle.
     */
    float constant();

    /**
     * @return A new module for one particle, or null if this factory creates constants.
     */
    Module module();
}
