/*
 * Checks that a sprite moves, fades and changes texture as its path and texture animation say. One
 * test moves the parsed sprite's start times back by fixed amounts and draws a frame, then reads
 * its model matrix, colour buffer and vertex buffer. The other tests drive Path and
 * TextureAnimation directly at chosen times. Setting the start times just before each frame fixes
 * the elapsed time, so the result does not depend on how long the test takes.
 */
package com.velnenor.runtimeskinning.garnishing.wallpaperframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.Path;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.Scene;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.TextureAnimation;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.rendering.WallpaperRenderer;

import java.nio.FloatBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * two_nodes: (0, 40) with alpha 1 for 10 s, then (100, 40) with alpha 0.5 for 10 s, accelerating
 * back. two_frames: sun1 (48 pixels) for 10 s, then sun2 (40 pixels) for 20 s.
 */
@RunWith(RobolectricTestRunner.class)
public class SpriteTest {

    @Test
    public void aSpriteFollowsItsPathAndItsTextureAnimation() {
        Scene scene = Host.parse("sprite_scene", 1f);
        WallpaperRenderer renderer = Host.render(scene);
        Object sprite = scene.findComponentById("sprite");
        Path path = Host.field(sprite, "mPath");
        TextureAnimation animation = Host.field(sprite, "mTextureAnimation");
        float[] model = Host.field(sprite, "mModelMatrix");
        FloatBuffer vertices = Host.field(sprite, "mVertexBuffer");
        FloatBuffer colors = Host.field(sprite, "mColorBuffer");

        // Moving both start times 5000 ms into the past places the frame halfway through the first
        // 10 s node and the first 10 s frame.
        long now = System.currentTimeMillis();
        path.setStartTime(now - 5000);
        animation.setStartTime(now - 5000);
        renderer.onDrawFrame(null);
        // Halfway along the first node, at (10, 20) in the scene
        assertEquals(10f + 50f, model[12], 2f);
        assertEquals(20f + 40f, model[13], 2f);
        // Alpha halfway from 1 to 0.5 is 0.75; index 3 is the alpha of the first vertex's RGBA
        // colour.
        assertEquals(0.75f, colors.get(3), 0.01f);
        // sun1 is 48 pixels wide, so the quad's left edge is at −24.
        assertEquals(-24f, vertices.get(0), 0f);

        path.setStartTime(now - 15000);
        animation.setStartTime(now - 15000);
        renderer.onDrawFrame(null);
        // Halfway along the second node, accelerated: a quarter of the way back
        assertEquals(10f + 75f, model[12], 2f);
        // Alpha goes back from 0.5 toward 1 by the same quarter, 0.5 + 0.5 × 0.25 = 0.625; index
        // 15 is the fourth vertex's alpha.
        assertEquals(0.625f, colors.get(15), 0.01f);
        // sun2 is 40 pixels wide, so the left edge moves to −20.
        assertEquals(-20f, vertices.get(0), 0f);
    }

    @Test
    public void aPathInterpolatesItsNodesInALoopWhereNodesKeepThePreviousValues() {
        // At density 2 the node coordinates double, so the first node's target is (200, 80).
        Path path = Path.parse(Host.context(), Host.id("two_nodes", "xml"), 2f);
        path.setStartTime(0);
        Path.Transformation transformation = new Path.Transformation();
        float[] matrix = new float[16];

        // At 5 s the path is halfway to x 200, giving 100, while y is already at 80.
        path.getTransformation(5000, transformation);
        transformation.getMatrix(matrix);
        assertEquals(100f, matrix[12], 1e-3f);
        assertEquals(80f, matrix[13], 1e-3f);
        assertEquals(0.75f, transformation.getAlpha(), 1e-6f);
        // Combined with an identity base, the transformation is kept
        Path.Transformation combined = new Path.Transformation();
        // Combining with a default transformation keeps the matrix and the alpha, so a default
        // Transformation acts as identity.
        combined.set(new Path.Transformation(), transformation);
        combined.getMatrix(matrix);
        assertEquals(100f, matrix[12], 1e-3f);
        assertEquals(0.75f, combined.getAlpha(), 1e-6f);

        // The second node keeps translationY and the duration, and accelerates
        path.getTransformation(15000, transformation);
        transformation.getMatrix(matrix);
        // Accelerated easing at halfway gives 0.5² = 0.25 of the way back: 200 − 50 = 150.
        assertEquals(150f, matrix[12], 1e-3f);
        assertEquals(80f, matrix[13], 1e-3f);

        path.getTransformation(25000, transformation);
        transformation.getMatrix(matrix);
        // The loop lasts 20 s, so 25 s lands halfway through the first node again and x is 100 as
        // at 5 s.
        assertEquals(100f, matrix[12], 1e-3f);
    }

    @Test
    public void aTextureAnimationShowsEachFrameForItsDurationInALoop() {
        TextureAnimation animation = TextureAnimation.parse(Host.context(),
                Host.id("two_frames", "xml"));
        animation.setStartTime(0);
        int sun1 = Host.id("sun1", "drawable");
        int sun2 = Host.id("sun2", "drawable");

        // sun1 covers [0, 10000) ms and sun2 covers [10000, 30000); at 30000 the 30 s loop starts
        // again with sun1.
        assertEquals(sun1, animation.getFrame(9999));
        assertEquals(sun2, animation.getFrame(10000));
        assertEquals(sun2, animation.getFrame(29999));
        assertEquals(sun1, animation.getFrame(30000));
    }

    @Test
    public void spritesWithoutTexturesAndFramesWithoutTextureOrDurationAreRefused() {
        // A sprite without a texture refuses the whole scene, while a frame without a texture or a
        // duration makes TextureAnimation.parse return null.
        assertTrue(Host.refusal("sprite_without_texture_scene").contains("src or a valid"));
        assertNull(TextureAnimation.parse(Host.context(), Host.id("frame_without_texture", "xml")));
        assertNull(TextureAnimation.parse(Host.context(), Host.id("frame_without_duration", "xml")));
    }
}
