/*
 * Turns each incoming event into a modifier on the effect. It clones a template modifier, passes
 * the event's position, speed and direction through the clone's override flags, and adds the clone
 * to the effect. The event type is not used.
 */
package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modifiers;

import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.EventReceiver;

/**
 * Class that creates modifiers (and adds them to the effect) on events.
 */
public class ModifierFactory implements EventReceiver {

    private final Modifier mOriginal;
    private final boolean mSingleInstance;

    private Modifier mInstance;

    /**
     * Creates a modifier factory.
     * @param original the original modifier to clone from.
     * @param singleInstance true if a still alive instance should be overridden instead of
     *                       creating a new one on each event.
     */
    public ModifierFactory(Modifier original, boolean singleInstance) {
        this.mOriginal = original;
        this.mSingleInstance = singleInstance;
        mInstance = null;
    }

    @Override
    public void onEvent(int type, float x, float y, float speed, float direction) {
        // In single-instance mode, events only retarget the last clone while it is still alive.
        // The first event, or any event after that clone dies, makes a fresh clone. mOriginal
        // itself is never added to the effect, so it stays an unchanged template.
        if (mSingleInstance && mInstance != null && mInstance.isAlive()) {
            mInstance.dispatchOverride(x, y, speed, direction);
        } else {
            mInstance = mOriginal.clone();
            mInstance.dispatchOverride(x, y, speed, direction);
            mInstance.addToEffect();
        }
    }
}
