/*
 * Checks WallpaperRenderer's scene handling, frame pacing and TextureLibrary by calling its GL
 * callbacks directly with null arguments. A scene handed to setScene is not applied until its
 * textures have loaded from the BitmapManager cache over successive frames. A new surface drops
 * the scene and its textures, and the loading repeats. Clearing the scene frees its textures on
 * the next frame. Frame capping and boosting are timed with the wall clock.
 */
package com.velnenor.runtimeskinning.garnishing.wallpaperframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.Scene;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.ParticleShader;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.wave.WaveShader;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.rendering.Shader;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.rendering.Texture;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.rendering.TextureLibrary;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.rendering.WallpaperRenderer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WallpaperRendererTest {

    @Test
    public void aSceneIsAppliedOnceItsTexturesAreLoadedAndAgainAfterALostContext() {
        Scene scene = Host.parse("scene", 1f);
        BitmapManager bitmaps = ((WallpaperApplicationContext) Host.context()).getBitmapManager();
        WallpaperRenderer renderer = new WallpaperRenderer(bitmaps);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, Host.WIDTH, Host.HEIGHT);
        renderer.setScene(scene);
        renderer.onDrawFrame(null);
        // Before Host.cache fills the bitmap cache no texture can load, so after one frame the
        // scene is still not applied.
        assertNull(renderer.getScene());

        Host.cache(scene);
        // At least one of the scene's four textures loads each frame
        for (int i = 0; i < 4 && renderer.getScene() == null; i++) {
            renderer.onDrawFrame(null);
        }
        // The loop ends early once the scene is applied; this asserts that the fourth frame at the
        // latest applied it.
        assertSame(scene, renderer.getScene());
        // The 360 x 640 scene's width fills the 480 x 800 surface
        float[] projection = Host.field(renderer, "mProjectionMatrix");
        // Fitting 360 units to 480 pixels gives 0.75 units a pixel, so the height is 800 × 0.75 =
        // 600 units; the scales are 2/360 = 1/180 and 2/600 = 1/300.
        assertEquals(1f / 180, projection[0], 1e-6f);
        assertEquals(1f / 300, projection[5], 1e-6f);
        // The wave is drawn the size of its texture, its bottom half below the centre
        float[] wave = Host.field(scene.findComponentById("sea"), "mModelMatrix");
        assertEquals(360f, wave[0], 0f);
        assertEquals(240f - 80f, wave[13], 0f);
        Map<Class<?>, Shader> shaders = Host.field(renderer, "mShaders");
        // Only the wave and particle shaders exist, and after the frame the particle shader is the
        // current one.
        assertEquals(new HashSet<Class<?>>(Arrays.asList(WaveShader.class, ParticleShader.class)),
                shaders.keySet());
        Shader particleShader = shaders.get(ParticleShader.class);
        assertSame(particleShader, Host.field(renderer, "mCurrentShader"));

        int waveTexture = Host.id("wave", "drawable");
        Texture texture = renderer.getTextureLibrary().getTexture(waveTexture);
        // A second onSurfaceCreated stands for a lost context: the scene and the wave texture are
        // both gone at once.
        renderer.onSurfaceCreated(null, null);
        assertNull(renderer.getScene());
        assertNull(renderer.getTextureLibrary().getTexture(waveTexture));
        // At least one of the scene's four textures loads each frame
        for (int i = 0; i < 4 && renderer.getScene() == null; i++) {
            renderer.onDrawFrame(null);
        }
        assertSame(scene, renderer.getScene());
        // The reloaded texture and the particle shader are new objects; shaders is the map read
        // earlier, so its entry was replaced in place.
        assertNotSame(texture, renderer.getTextureLibrary().getTexture(waveTexture));
        assertNotSame(particleShader, shaders.get(ParticleShader.class));

        // A cleared scene frees its textures on the GL thread's next frame
        renderer.setScene(null);
        assertNull(renderer.getScene());
        // setScene(null) hides the scene at once, but the texture remains until a frame runs.
        assertNotNull(renderer.getTextureLibrary().getTexture(waveTexture));
        renderer.onDrawFrame(null);
        assertNull(renderer.getTextureLibrary().getTexture(waveTexture));
    }

    @Test
    public void framesAreCappedByTheFrameRateUnlessBoosted() {
        WallpaperRenderer renderer = new WallpaperRenderer(
                ((WallpaperApplicationContext) Host.context()).getBitmapManager());
        // At 5 frames a second frames are 200 ms apart; the first draw sets the reference, and the
        // second must wait at least 150 ms, which allows for timer slack.
        renderer.setFrameRate(5);
        renderer.onDrawFrame(null);
        long start = System.currentTimeMillis();
        renderer.onDrawFrame(null);
        assertTrue(System.currentTimeMillis() - start >= 150);

        // Two boosted frames skip the wait, so both draws finish within 150 ms and the boost
        // counter is used up to zero.
        renderer.boostFrameRate(2);
        start = System.currentTimeMillis();
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);
        assertTrue(System.currentTimeMillis() - start < 150);
        assertEquals(0, renderer.mBoostedFrames);
    }

    @Test
    public void theTextureLibraryLoadsCachedBitmapsWithinItsTimeAndUnloadsAllButASet() {
        BitmapManager bitmaps = ((WallpaperApplicationContext) Host.context()).getBitmapManager();
        bitmaps.put(1, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        bitmaps.put(2, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        TextureLibrary library = new WallpaperRenderer(bitmaps).getTextureLibrary();

        Set<Integer> ids = new HashSet<Integer>(Arrays.asList(1, 2, 3));
        // Even a budget of −1 loads one texture; loaded ids leave the set, so two of the three
        // remain.
        library.loadTextures(ids, -1);
        assertEquals(2, ids.size());
        library.loadTextures(ids, 1000);
        // Id 3 has no cached bitmap, so it stays in the set while 1 and 2 load.
        assertEquals(Collections.singleton(3), ids);
        Texture first = library.getTexture(1);
        assertEquals(4, first.getWidth());
        Set<Integer> loaded = new HashSet<Integer>(Collections.singleton(1));
        // An id that is already loaded leaves the set and keeps its existing Texture.
        library.loadTextures(loaded, 1000);
        assertTrue(loaded.isEmpty());
        assertSame(first, library.getTexture(1));

        // Unloading all but id 2 drops id 1 only; unloadTextures then removes id 2 itself.
        library.unloadAllTexturesExcept(Collections.singleton(2));
        assertNull(library.getTexture(1));
        assertNotNull(library.getTexture(2));
        library.unloadTextures(Collections.singleton(2));
        assertNull(library.getTexture(2));
    }
}
