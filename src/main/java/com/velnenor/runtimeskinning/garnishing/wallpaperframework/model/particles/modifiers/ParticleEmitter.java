/*
 * A modifier that spawns particles into its effect on each update. It first decides how many to
 * spawn from its spawn type. It then takes each particle from ParticlePool and sets it up from the
 * emitter's configuration. The start position comes from the distribution around (mX, mY). Life,
 * speed, direction, angle, spin, scale, color and frame come from ModuleFactory objects:
 * constant() gives a start value and module() gives the object handed to the particle. Speed and
 * direction also add the inherited values set through overrides, so an event can give new
 * particles the motion of its source. Optional birth and death modifiers are cloned for each
 * particle. The constructor's defaults give a point emitter with spawn rate 0, so nothing spawns
 * until the setters configure it.
 */
package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modifiers;

import android.graphics.PointF;

import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.Particle;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.ParticleEffect;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.ParticlePool;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.distributions.ParticleDistribution;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.distributions.PointDistribution;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modules.ConstantModuleFactory;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modules.Module;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modules.ModuleFactory;

import java.util.Random;

/**
 * Class that emits particles when it is updated.
 */
public class ParticleEmitter extends Modifier {

    /**
     * Any value other than BLAST, STREAM or DISTANCE, including RANDOM, takes the random branch in
     * determineSpawnRate.
     */
    public static final int SPAWN_TYPE_RANDOM = 1;
    public static final int SPAWN_TYPE_BLAST = 2;
    public static final int SPAWN_TYPE_STREAM = 3;
    public static final int SPAWN_TYPE_DISTANCE = 4;

    private static final Random RAND = new Random();

    /**
     * The spawn center, changed by setPosition or by the X and Y overrides.
     */
    private float mX = 0.0f;
    private float mY = 0.0f;

    /**
     * The position at the last distance-mode spawn. It starts at the origin, so the first distance
     * check measures from (0, 0).
     */
    private float mPreviousX = 0.0f;
    private float mPreviousY = 0.0f;

    /**
     * Added to every new particle's sampled speed and direction. These values change only through
     * the speed and direction overrides.
     */
    private float mInheritedSpeed = 0.0f;
    private float mInheritedDirection = 0.0f;

    /**
     * Fractional carry for stream mode. With a non-negative rate it stays in [0, 1) after each
     * update.
     */
    private float mRemainingParticlesToSpawn = 0f;

    private ParticleDistribution mParticleDistribution;

    private ModuleFactory mLifeFactory;
    private ModuleFactory mSpeedFactory;
    private ModuleFactory mDirectionFactory;
    private ModuleFactory mAngleFactory;
    private ModuleFactory mAngularVelocityFactory;
    private ModuleFactory mScaleFactory;
    /**
     * Four factories, one per component: elements 0 to 3 fill the particle's color array in order,
     * and the shader reads that array as RGB plus alpha.
     */
    private ModuleFactory[] mColorFactory;
    private ModuleFactory mFrameFactory;

    private int mTextureRows;
    private int mTextureColumns;
    private boolean mRandomTextureRow;
    private boolean mLockAngleToDirection;

    private float mSpawnRate;
    private int mSpawnType;
    private float mSpawnDistance;

    private Modifier mSubModifierOnBirth = null;
    private Modifier mSubModifierOnDeath = null;

    /**
     * Constructor for the ParticleEmitter.
     * @param effect the effect to use it in.
     */
    public ParticleEmitter(ParticleEffect effect) {
        super(effect);

        // The constant factories are shared by several fields and reused for every particle.
        ModuleFactory zeroFact = ConstantModuleFactory.createConstant(0.0f);
        ModuleFactory oneFact = ConstantModuleFactory.createConstant(1.0f);

        mParticleDistribution = new PointDistribution();

        mLifeFactory = ConstantModuleFactory.createConstant(Float.POSITIVE_INFINITY);

        mSpeedFactory = zeroFact;
        mDirectionFactory = zeroFact;

        mAngleFactory = zeroFact;
        mAngularVelocityFactory = zeroFact;

        mScaleFactory = oneFact;
        mColorFactory = new ModuleFactory[] {oneFact, oneFact, oneFact, oneFact};

        mFrameFactory = zeroFact;

        mTextureRows = 1;
        mTextureColumns = 1;

        mRandomTextureRow = false;
        mLockAngleToDirection = false;

        mSpawnRate = 0.0f;
        mSpawnType = SPAWN_TYPE_RANDOM;
        mSpawnDistance = 0.0f;
    }

    @Override
    protected void onOverrideX(float x) {
        mX = x;
    }

    @Override
    protected void onOverrideY(float y) {
        mY = y;
    }

    @Override
    protected void onOverrideSpeed(float speed) {
        mInheritedSpeed = speed;
    }

    @Override
    protected void onOverrideDirection(float direction) {
        mInheritedDirection = direction;
    }

    @Override
    public void update(float deltaTime) {
        super.update(deltaTime);

        // The count is fixed before the loop. In blast mode the emitter is killed inside this
        // call, but the burst is still spawned below.
        int particleCount = determineSpawnRate(deltaTime);

        for (int i = 0; i < particleCount; i++) {
            PointF position = mParticleDistribution.getPosition(mX, mY);

            // Every particle field is assigned below, including null and -1 for the unused cases,
            // so no setting from earlier use of a pooled particle carries over.
            Particle particle = ParticlePool.take();

            particle.setLife(mLifeFactory.constant());

            particle.setPosition(position.x, position.y);
            // Inherited and sampled values add up: an inherited speed of 3 plus a sampled 1 gives
            // 4.
            particle.setSpeedDirection(mInheritedSpeed + mSpeedFactory.constant(),
                    mInheritedDirection + mDirectionFactory.constant());

            particle.setAngle(mAngleFactory.constant());
            particle.setAngleModule(mAngleFactory.module());
            particle.setAngularVelocity(mAngularVelocityFactory.constant());
            particle.setAngularVelocityModule(mAngularVelocityFactory.module());

            particle.setScale(mScaleFactory.constant());
            particle.setScaleModule(mScaleFactory.module());

            // A new array for each particle keeps particles from sharing one color array.
            particle.setColor(new float[] {mColorFactory[0].constant(), mColorFactory[1].constant(),
                    mColorFactory[2].constant(), mColorFactory[3].constant()});

            // Only channel 0's factory decides. If it produces constants, all four color modules
            // are dropped, whatever the other three factories are.
            if (mColorFactory[0].createsConstants()) {
                particle.setColorModule(null);
            } else {
                particle.setColorModule(new Module[] {mColorFactory[0].module(),
                        mColorFactory[1].module(), mColorFactory[2].module(),
                        mColorFactory[3].module()});
            }

            // The frame gets only a module and no start constant.
            particle.setFrameModule(mFrameFactory.module());

            particle.setTextureRows(mTextureRows);
            particle.setTextureColumns(mTextureColumns);
            // A random row is drawn from [0, mTextureRows), and -1 marks no specific row. With
            // random rows on, mTextureRows must be at least 1, because nextInt throws otherwise.
            particle.setSpecificTextureRow(mRandomTextureRow ? RAND.nextInt(mTextureRows) : -1);

            particle.setLockAngleToDirection(mLockAngleToDirection);

            // Each particle gets its own clone, so per-modifier numeric state is not shared
            // between particles; object fields still are, because the copy is shallow.
            if (mSubModifierOnBirth != null) {
                particle.setSubModifierOnBirth(mSubModifierOnBirth.clone());
            }

            if (mSubModifierOnDeath != null) {
                particle.setSubModifierOnDeath(mSubModifierOnDeath.clone());
            }

            mEffect.addNewParticle(particle);
        }
    }

    /**
     * Sets the emitter's position.
     * @param x the x position.
     * @param y the y position.
     */
    public void setPosition(float x, float y) {
        // In distance mode, only movement set through here or through the overrides can trigger
        // spawning.
        mX = x;
        mY = y;
    }

    /**
     * Sets the distribution that will distribute the particles.
     * @param particleDistribution the distribution.
     */
    public void setDistribution(ParticleDistribution particleDistribution) {
        mParticleDistribution = particleDistribution;
    }

    public void setLifeFactory(ModuleFactory life) {
        this.mLifeFactory = life;
    }

    public void setSpeedFactory(ModuleFactory speed) {
        this.mSpeedFactory = speed;
    }

    public void setDirectionFactory(ModuleFactory direction) {
        this.mDirectionFactory = direction;
    }

    public void setAngleFactory(ModuleFactory angle) {
        this.mAngleFactory = angle;
    }

    public void setAngularVelocityFactory(ModuleFactory angularVelocity) {
        this.mAngularVelocityFactory = angularVelocity;
    }

    public void setScaleFactory(ModuleFactory scale) {
        this.mScaleFactory = scale;
    }

    public void setColorFactory(ModuleFactory[] color) {
        this.mColorFactory = color;
    }

    public void setFrameFactory(ModuleFactory frame) {
        this.mFrameFactory = frame;
    }

    public void setTextureRows(int textureRows) {
        this.mTextureRows = textureRows;
    }

    public void setTextureColumns(int textureColumns) {
        this.mTextureColumns = textureColumns;
    }

    /**
     * Makes each new particle use a randomly chosen texture row.
     * @param randomTextureRow true if each particle should get a random texture row.
     */
    public void setRandomTextureRow(boolean randomTextureRow) {
        this.mRandomTextureRow = randomTextureRow;
    }

    public void setLockAngleToDirection(boolean lock) {
        this.mLockAngleToDirection = lock;
    }

    /**
     * For stream and random types this is particles per unit of deltaTime. For blast and distance
     * types it is the count per burst, with any fraction truncated.
     */
    public void setSpawnRate(float spawnRate) {
        this.mSpawnRate = spawnRate;
    }

    public void setSpawnType(int spawnType) {
        this.mSpawnType = spawnType;
    }

    /**
     * Read only by the distance spawn type.
     */
    public void setSpawnDistance(float spawnDistance) {
        this.mSpawnDistance = spawnDistance;
    }

    /**
     * This is a template: each spawned particle receives its own clone.
     */
    public void setSubModifierOnBirth(Modifier modifier) {
        this.mSubModifierOnBirth = modifier;
    }

    public void setSubModifierOnDeath(Modifier modifier) {
        this.mSubModifierOnDeath = modifier;
    }

    /**
     * Determine the number of particles that should spawn this frame.
     * @param deltaTime the delta between the previous update and this.
     * @return the number of particles to spawn.
     */
    private int determineSpawnRate(float deltaTime) {
        int particleCount;

        // Blast spawns the truncated rate once (7.9 gives 7) and calls kill in the same update
        // that returns the count.
        if (mSpawnType == SPAWN_TYPE_BLAST) {
            particleCount = (int) mSpawnRate;
            kill();
        } else if (mSpawnType == SPAWN_TYPE_STREAM) {
            // Stream carries the remainder forward. With rate 30 and deltaTime 0.05 the
            // accumulator reaches 1.5, so 1 spawns and 0.5 carries over. The next identical frame
            // reaches 2.0, so 2 spawn and nothing carries over.
            mRemainingParticlesToSpawn += mSpawnRate * deltaTime;
            particleCount = (int) mRemainingParticlesToSpawn;
            mRemainingParticlesToSpawn -= particleCount;
        } else if (mSpawnType == SPAWN_TYPE_DISTANCE) {
            // Distance spawns one batch once the emitter has moved strictly farther than
            // mSpawnDistance from the last spawn point, then makes the current position the new
            // reference. A large jump still yields only one batch, and a distance of 0 needs some
            // movement.
            if (Math.hypot(mX - mPreviousX, mY - mPreviousY) > mSpawnDistance) {
                mPreviousX = mX;
                mPreviousY = mY;

                particleCount = (int) mSpawnRate;
            } else {
                particleCount = 0;
            }
        } else {
            // Random uses the fractional part as a probability, so the expected count equals rate
            // × deltaTime. A value of 2.3 gives 2 particles, or 3 with a 30% chance.
            float spawnRate = mSpawnRate * deltaTime;
            particleCount = (int) spawnRate;
            if (RAND.nextFloat() < spawnRate - particleCount) {
                particleCount++;
            }
        }
        return particleCount;
    }

}
