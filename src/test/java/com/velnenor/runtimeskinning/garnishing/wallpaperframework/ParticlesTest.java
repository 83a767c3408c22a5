/*
 * Checks particle effects from parsed scenes by drawing frames with the renderer that Host.render
 * returns, then reading each particle's state back. One test reads the colour, scale, angle and
 * texture coordinates that the modules gave each particle. Another checks where two rectangular
 * killers have left particles after 20 frames. A third drives the module factories directly at
 * fixed life values. The last matches Host.refusal's text for two invalid scenes. Each scene-based
 * test parses its own scene at density 1, so the tests share no state.
 */
package com.velnenor.runtimeskinning.garnishing.wallpaperframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.Scene;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.Particle;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.ParticleEffect;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modules.ConstantModuleFactory;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modules.CurveModuleFactory;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modules.LinearModuleFactory;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modules.Module;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modules.ModuleFactory;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.rendering.WallpaperRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParticlesTest {

    @Test
    public void particlesTakeTheirValuesFromConstantLinearAndCurveModules() {
        Scene scene = Host.parse("particles_scene", 1f);
        WallpaperRenderer renderer = Host.render(scene);
        // The cast holds only if the component with id "modules" is a ParticleEffect; otherwise
        // the test stops with a ClassCastException before any assertion.
        ParticleEffect effect = (ParticleEffect) scene.findComponentById("modules");
        // onDrawFrame is given null for its GL argument; the count of 10 below is what ten frames
        // are expected to leave.
        for (int i = 0; i < 10; i++) {
            renderer.onDrawFrame(null);
        }

        assertEquals(10, effect.getParticleCount());
        for (Particle particle : effect.getParticles()) {
            // Red follows the peak curve from black to red; the life is 1 s
            float progress = particle.getNormalizedLife() - scene.getDeltaTime();
            // The peak rises from 0 at progress 0 to 1 at 0.5 and falls back to 0 at 1; progress
            // 0.25 and 0.75 both give 0.5.
            float peak = progress < 0.5f ? 2 * progress : 2 - 2 * progress;
            assertEquals(peak, particle.getColor()[0], 1e-3f);
            assertEquals(0f, particle.getColor()[1], 0f);
            // A random constant scale; a constant angular velocity keeps turning the angle
            assertNull(particle.getScaleModule());
            assertTrue(particle.getScale() >= 0.5f && particle.getScale() <= 1.5f);
            // 90 degrees a second over a 1 s life makes the angle π/2 times the normalized life,
            // so life 0.5 gives about 0.785 radians.
            assertEquals(Math.toRadians(90) * particle.getNormalizedLife(), particle.getAngle(), 1e-3f);
            // The first of the 2 x 2 frames
            float[] uv = Host.field(particle, "mUv");
            // In a 2 x 2 sheet the first frame spans u from 0 to 0.5, so the larger of uv[0] and
            // uv[4] must be exactly 0.5.
            assertEquals(0.5f, Math.max(uv[0], uv[4]), 0f);
        }
    }

    @Test
    public void aRectangularKillerKillsTheParticlesInsideItOrInvertedOutsideIt() {
        Scene scene = Host.parse("particles_scene", 1f);
        WallpaperRenderer renderer = Host.render(scene);
        // Twenty frames let particles travel far enough to reach the killers' areas before
        // positions are checked.
        for (int i = 0; i < 20; i++) {
            renderer.onDrawFrame(null);
        }

        // Particles go right at 1000 pixels a second, at most 33 pixels a frame
        assertRightmost(scene, "killedInside", 125f);
        assertRightmost(scene, "killedOutside", 100f);
    }

    /**
     * Fails on an empty effect first, so the per-particle check cannot pass with nothing to check;
     * each failure message names the effect and the particle's x.
     */
    private static void assertRightmost(Scene scene, String id, float limit) {
        ParticleEffect effect = (ParticleEffect) scene.findComponentById(id);
        assertTrue(effect.getParticleCount() > 0);
        for (Particle particle : effect.getParticles()) {
            assertTrue(id + " " + particle.getX(), particle.getX() < limit);
        }
    }

    @Test
    public void constantFactoriesGiveNoModuleAndTheOthersGoFromStartToEnd() {
        // A min/max constant factory makes no module; constant() returns one value drawn from [1,
        // 2].
        ModuleFactory constant = ConstantModuleFactory.createMinMax(1f, 2f);
        assertTrue(constant.createsConstants());
        assertNull(constant.module());
        float value = constant.constant();
        assertTrue(value >= 1f && value <= 2f);
        // An infinite constant comes back unchanged, compared with zero tolerance.
        assertEquals(Float.POSITIVE_INFINITY,
                ConstantModuleFactory.createConstant(Float.POSITIVE_INFINITY).constant(), 0f);

        ModuleFactory linear = LinearModuleFactory.createConstant(2f, 6f);
        assertFalse(linear.createsConstants());
        Module line = linear.module();
        assertEquals(2f, line.getValue(0f), 1e-6f);
        // A line from 2 to 6 at life 0.25 gives 2 + (6 − 2) × 0.25 = 3.
        assertEquals(3f, line.getValue(0.25f), 1e-6f);
        assertEquals(6f, line.getValue(1f), 1e-6f);
        // With min/max pairs, the start is drawn from [0, 1] and the end from [10, 11].
        Module random = LinearModuleFactory.createMinMax(0f, 1f, 10f, 11f).module();
        assertTrue(random.getValue(0f) >= 0f && random.getValue(0f) <= 1f);
        assertTrue(random.getValue(1f) >= 10f && random.getValue(1f) <= 11f);

        // Curve points 0, 1, 0 are spread evenly over the life and mapped into [10, 20], so point
        // 0 gives 10 and point 1 gives 20.
        Module curve = CurveModuleFactory.createConstant(new float[] {0f, 1f, 0f}, 10f, 20f).module();
        assertEquals(10f, curve.getValue(0f), 1e-6f);
        // Halfway between points 0 and 1 the curve is 0.5, giving 10 + 0.5 × 10 = 15.
        assertEquals(15f, curve.getValue(0.25f), 1e-6f);
        assertEquals(20f, curve.getValue(0.5f), 1e-6f);
        // Over [0.5, 1] the curve falls from 1 to 0, so at 0.625 it is 0.75, giving 10 + 7.5 =
        // 17.5.
        assertEquals(17.5f, curve.getValue(0.625f), 1e-6f);
        assertEquals(10f, curve.getValue(1f), 1e-6f);
    }

    @Test
    public void theParserRefusesAnAnimatedSpeedAndRandomTogetherWithValue2() {
        // Only a substring of each refusal message is matched, so the rest of the wording can
        // change without breaking the test.
        assertTrue(Host.refusal("animated_speed_scene").contains("Speed cannot be animated"));
        assertTrue(Host.refusal("random_and_value2_scene").contains("both random and value2"));
    }
}
