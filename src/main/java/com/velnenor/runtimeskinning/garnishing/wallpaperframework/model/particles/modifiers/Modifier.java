/*
 * Base class for behaviours that run on the LivingComponent lifecycle and act on the
 * ParticleEffect given at construction. Four flags, set by setOverrides, decide which values
 * passed to dispatchOverride reach the subclass hooks. The default hooks ignore their value, so
 * subclasses override only the ones they use. clone is a shallow Object copy, so copies share the
 * effect and any object fields, and they take the flags and numbers as they stand when cloned.
 */
package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modifiers;

import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.LivingComponent;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.ParticleEffect;

/**
 * Class that defines a modifier of an effect. A modifier can do anything from spawning particles to
 * changing the speed of all particles.
 */
public abstract class Modifier extends LivingComponent implements Cloneable {

    /**
     * All flags start false, so dispatchOverride has no effect until setOverrides turns some on.
     */
    private boolean mOverrideX = false;
    private boolean mOverrideY = false;
    private boolean mOverrideSpeed = false;
    private boolean mOverrideDirection = false;

    /**
     * This field is final and copied by reference in clone, so every copy of a modifier acts on
     * the same effect.
     */
    protected final ParticleEffect mEffect;

    /**
     * Constructor for a modifier, where you will not specify a life to it.
     * @param effect the effect to use for it.
     */
    public Modifier(ParticleEffect effect) {
        mEffect = effect;
    }

    /**
     * Constructor for a modifier.
     * @param effect the effect to use for it.
     * @param life the life of this modifier.
     */
    public Modifier(ParticleEffect effect, float life) {
        super(life);
        this.mEffect = effect;
    }

    /**
     * Gets the effect having this modifier.
     * @return the effect.
     */
    public ParticleEffect getEffect() {
        return mEffect;
    }

    /**
     * Adds this modifier to the modifier list in the effect.
     */
    public void addToEffect() {
        mEffect.addModifier(this);
    }

    /**
     * Removes this modifier from the modifier list in the effect.
     */
    public void removeFromEffect() {
        mEffect.removeModifier(this);
    }

    /**
     * Defines the overriding variables.
     * @param x true if the X should be overridden.
     * @param y true if the Y should be overridden.
     * @param speed true if the speed should be overridden.
     * @param direction true if the direction should be overridden.
     */
    public void setOverrides(boolean x, boolean y, boolean speed, boolean direction) {
        this.mOverrideX = x;
        this.mOverrideY = y;
        this.mOverrideSpeed = speed;
        this.mOverrideDirection = direction;
    }

    /**
     * Dispatches overriding of the overridable variables.
     * @param x the X.
     * @param y the Y.
     * @param speed the speed.
     * @param direction the direction.
     */
    public void dispatchOverride(float x, float y, float speed, float direction) {
        // Each step checks its own flag, so with mixed flags only the selected values get through,
        // in the order x, y, speed, direction.
        dispatchOverrideX(x);
        dispatchOverrideY(y);
        dispatchOverrideSpeed(speed);
        dispatchOverrideDirection(direction);
    }

    /**
     * Overrides the x if has been specified.
     * @param x the x.
     */
    public void dispatchOverrideX(float x) {
        if (mOverrideX) {
            onOverrideX(x);
        }
    }

    /**
     * Overrides the y if has been specified.
     * @param y the y.
     */
    public void dispatchOverrideY(float y) {
        if (mOverrideY) {
            onOverrideY(y);
        }
    }

    /**
     * Overrides the speed if has been specified.
     * @param speed the speed.
     */
    public void dispatchOverrideSpeed(float speed) {
        if (mOverrideSpeed) {
            onOverrideSpeed(speed);
        }
    }

    /**
     * Overrides the direction if has been specified.
     * @param direction the direction.
     */
    public void dispatchOverrideDirection(float direction) {
        if (mOverrideDirection) {
            onOverrideDirection(direction);
        }
    }

    /**
     * These empty defaults mean a flag set for a value the subclass does not handle is ignored
     * without error; FrictionAction, for example, ignores all four.
     */
    protected void onOverrideX(float x) {
    }
    protected void onOverrideY(float y) {
    }
    protected void onOverrideSpeed(float speed) {
    }
    protected void onOverrideDirection(float direction) {
    }

    @Override
    public Modifier clone() {
        try {
            // The class implements Cloneable, so super.clone succeeds here. The catch exists only
            // because the exception is checked.
            return (Modifier) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException();
        }
    }

}
