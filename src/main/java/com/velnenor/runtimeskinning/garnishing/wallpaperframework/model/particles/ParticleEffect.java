package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.velnenor.runtimeskinning.garnishing.wallpaperframework.Utils;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.Component;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.Scene;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modifiers.Modifier;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.rendering.Texture;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.rendering.WallpaperRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/**
 * An effect that renders a set of particles and controls their lifecycle.
 */
public class ParticleEffect extends Component {

    private static final int BYTES_PER_FLOAT = 4;

    private static final int BYTES_PER_SHORT = 2;

    private static final int FLOATS_PER_VERTEX = 2;

    private static final int FLOATS_PER_VERTEX_COLOR = 4;

    private static final int VERTICES_PER_PARTICLE = 4;

    private static final int INDICES_PER_PARTICLE = 6;

    /**
     * A queue of all active particles in this ParticleEffect.
     */
    private Queue<Particle> mParticles = new LinkedList<Particle>();

    /**
     * The particles to spawn in next update. Flushed every update.
     */
    private List<Particle> mNewParticles = new ArrayList<Particle>();

    /**
     * The modifiers in this ParticleEffect.
     */
    private Set<Modifier> mModifiers = new HashSet<Modifier>();

    /**
     * The vertex buffer to render particles into. It is ensured that it remains large enough to
     * contain mMaxParticles number of particles at all times.
     */
    private FloatBuffer mVertexBuffer;
    
    /**
     * The per-vertex color buffer, filled from the particles' colors.
     */
    private FloatBuffer mColorBuffer;

    /**
     * The UV buffer to use the texture in.
     */
    private FloatBuffer mUvBuffer;

    /**
     * The index buffer for all particles, simply representing ordered sets of six vertices in groups
     * of four as two triangles.
     */
    private ShortBuffer mIndexBuffer;

    /**
     * The MVP matrix specific for this ParticleEffect, which also takes into account mModelMatrix.
     */
    private float[] mMvpMatrix = new float[16];

    /**
     * The Model matrix specific for this ParticleEffect.
     */
    private float[] mModelMatrix = new float[] {
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1
    };

    /**
     * The parallax depth for this ParticleEffect, defaults to 0 (front).
     */
    private float mZ = 0;

    /**
     * The maximum number of particles this ParticleEffect can handle.
     */
    private int mMaxParticles;

    /**
     * The drawable resId of the texture to use in this ParticleEffect.
     */
    private int mResId = 0;

    /**
     * Pointer to the ParticleShader in the renderer.
     */
    private ParticleShader mShader = null;

    /**
     * Construct a ParticleEffect with no particles.
     * 
     * @param maxParticles The maximum number of particles. The effect's internal buffers are sized
     *            for this.
     * @param resId The drawable resId of the texture to use for particles.
     */
    public ParticleEffect(int maxParticles, int resId) {
        mMaxParticles = maxParticles;
        mResId = resId;

        ByteBuffer vbb = ByteBuffer.allocateDirect(maxParticles * VERTICES_PER_PARTICLE *
                FLOATS_PER_VERTEX * BYTES_PER_FLOAT);
        vbb.order(ByteOrder.nativeOrder());
        mVertexBuffer = vbb.asFloatBuffer();

        ByteBuffer ibb = ByteBuffer.allocateDirect(maxParticles * INDICES_PER_PARTICLE *
                BYTES_PER_SHORT);
        ibb.order(ByteOrder.nativeOrder());
        mIndexBuffer = ibb.asShortBuffer();

        short base = 0;

        // Pre-generate indices
        for (short i = 0; i < maxParticles; i++) {
            mIndexBuffer.put((short) (base + 0));
            mIndexBuffer.put((short) (base + 1));
            mIndexBuffer.put((short) (base + 2));
            mIndexBuffer.put((short) (base + 0));
            mIndexBuffer.put((short) (base + 2));
            mIndexBuffer.put((short) (base + 3));
            base += VERTICES_PER_PARTICLE;
        }

        mIndexBuffer.position(0);
        
        ByteBuffer uvbb = ByteBuffer.allocateDirect(maxParticles * VERTICES_PER_PARTICLE *
                FLOATS_PER_VERTEX * BYTES_PER_FLOAT);
        uvbb.order(ByteOrder.nativeOrder());
        mUvBuffer = uvbb.asFloatBuffer();
        
        ByteBuffer cbb = ByteBuffer.allocateDirect(maxParticles * VERTICES_PER_PARTICLE *
                FLOATS_PER_VERTEX_COLOR * BYTES_PER_FLOAT);
        cbb.order(ByteOrder.nativeOrder());
        mColorBuffer = cbb.asFloatBuffer();
    }

    /**
     * Do not call. Used by {@link WallpaperRenderer} to support surface context changes.
     *
     * @param renderer The active renderer.
     */
    @Override
    public void contextChanged(WallpaperRenderer renderer) {
        /* GL context changed, reobtain its shader */
        mShader = renderer.getShader(ParticleShader.class);
    }

    /**
     * Render this particle effect. It is assumed that all particles used the same texture.
     * 
     * @param renderer The active renderer.
     * @param scene The active scene.
     * @param mvpMatrix The MVP matrix in which to render this component.
     */
    @Override
    public void render(WallpaperRenderer renderer, Scene scene, float[] mvpMatrix) {
        if (!isEnabled()) {
            return;
        }

        Texture texture = renderer.getTextureLibrary().getTexture(mResId);

        if (texture == null) {
            return;
        }

        // Adjust parallax position
        float xOffset = renderer.getXOffset();
        mModelMatrix[12] = -(xOffset - 0.5f) * mZ;
        
        /* Apply depth transform to MVP matrix */
        Matrix.multiplyMM(mMvpMatrix, 0, mvpMatrix, 0, mModelMatrix, 0);

        update(scene.getDeltaTime(), texture);

        renderer.useShader(mShader);

        mShader.setMatrix(mMvpMatrix);
        mShader.setVertices(mVertexBuffer);
        mShader.setUvs(mUvBuffer);
        mShader.setColor(mColorBuffer);
        mShader.setSampler(0);

        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Bind our image data to the texture unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureName());

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mParticles.size() * INDICES_PER_PARTICLE,
                GLES20.GL_UNSIGNED_SHORT, mIndexBuffer);

        Utils.checkGlError("glDrawElements");

        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Called by {@link WallpaperRenderer}. Must return all drawable resource IDs that are used by
     * this component.
     * 
     * @param resIds The populated set of resource IDs.
     */
    @Override
    public void getUsedBitmaps(Set<Integer> resIds) {
        resIds.add(mResId);
    }

    /**
     * Adds a modifier to this collection.
     * 
     * @param modifier The modifier to add.
     */
    public void addModifier(Modifier modifier) {
        mModifiers.add(modifier);
    }

    /**
     * Removes a modifier from this collection.
     * 
     * @param modifier The modifier to remove.
     */
    public void removeModifier(Modifier modifier) {
        mModifiers.remove(modifier);
    }

    /**
     * Adds a particle to spawn.
     * 
     * @param p The particle to spawn.
     */
    public void addNewParticle(Particle p) {
        mNewParticles.add(p);
    }

    /**
     * Returns the particles in this effect.
     * 
     * @return The effect's particles.
     */
    public Collection<Particle> getParticles() {
        return mParticles;
    }

    /**
     * Returns the particle count.
     * 
     * @return The effect's particle count.
     */
    public int getParticleCount() {
        return mParticles.size();
    }

    /**
     * Sets the Z-height of this effect, used for parallax.
     * 
     * @param z The parallax height.
     */
    public void setZ(float z) {
        mZ = z;
    }

    /**
     * Spawn particles, affect them with modifiers, and remove any expired particles.
     * Fills the vertices into the vertex buffer, though data is only valid iff
     * mParticles.size() * {@value #VERTICES_PER_PARTICLE} vertices are used.
     * 
     * @param deltaTime The time since last update, in seconds.
     * @param texture The texture set to use for this particle effect.
     */
    private void update(float deltaTime, Texture texture) {

        for (Particle p : mNewParticles) {
            p.onBirth();
        }
        mParticles.addAll(mNewParticles);
        mNewParticles.clear();

        applyModifiers(deltaTime);

        mVertexBuffer.clear();
        mUvBuffer.clear();
        mColorBuffer.clear();

        float halfWidth = texture.getWidth() / 2;
        float halfHeight = texture.getHeight() / 2;

        int particleOverhead = mParticles.size() - mMaxParticles;

        Iterator<Particle> particleItr = mParticles.iterator();
        while (particleItr.hasNext()) {
            Particle p = particleItr.next();

            if (particleOverhead > 0) {
                particleOverhead--;

                p.onDeath(true);
                particleItr.remove();
                ParticlePool.put(p);
                continue;
            }

            if (!p.isAlive()) {
                p.onDeath(false);
                particleItr.remove();
                ParticlePool.put(p);
                continue;
            }

            p.update(deltaTime, mVertexBuffer, mUvBuffer, mColorBuffer, halfWidth, halfHeight);
        }

        mVertexBuffer.position(0);
        mUvBuffer.position(0);
        mColorBuffer.position(0);
    }

    /**
     * Applies modifiers. Removes expired modifiers.
     * 
     * @param deltaTime The time since last update, in seconds.
     */
    private void applyModifiers(float deltaTime) {

        Iterator<Modifier> modifierItr = mModifiers.iterator();
        while (modifierItr.hasNext()) {

            Modifier modifier = modifierItr.next();

            if (!modifier.isAlive()) {
                modifierItr.remove();
                continue;
            }

            modifier.update(deltaTime);
        }
    }
}
