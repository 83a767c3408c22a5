/*
 * Starts the wallpaper through Host under Robolectric with ShadowWallpaperEngine and checks what a
 * running wallpaper does: the settings it reads from the test resources, refusing an application
 * of the wrong type, parallax offsets and the frames they boost, ignoring offsets in preview,
 * reloading the scene on a new orientation, and enabling firework components by date. The preview
 * flag is a static field of the shadow, so it is reset after each test.
 */
package com.velnenor.runtimeskinning.garnishing.wallpaperframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.opengl.GLSurfaceView;

import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.Component;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.Scene;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.wave.Wave;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class)
public class FrameworkWallpaperTest {

    @After
    public void notPreview() {
        // Static and shared by all tests, so a preview test would otherwise leak into the next
        // one.
        ShadowWallpaperEngine.sPreview = false;
    }

    @Test
    public void aStartedWallpaperAppliesItsSceneWithTheSettingsReadByName() {
        Host host = Host.start();

        Scene scene = host.renderer.getScene();
        assertNotNull(scene);
        // By the time the scene is applied, every bitmap it uses must already be a texture.
        for (int resId : scene.getUsedBitmaps()) {
            assertNotNull(host.renderer.getTextureLibrary().getTexture(resId));
        }
        // onSceneApplied went back to rendering when dirty, as rendermode_continuously is not set
        GLSurfaceView view = Host.field(host.engine, "mSurfaceView");
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.getRenderMode());
        // The test resources' settings
        assertEquals(1000 / 30, (int) Host.field(host.renderer, "mMinFrameInterval"));
        assertArrayEquals(Utils.colorIntToFloats(0xff204060),
                Host.field(host.renderer, "mDefaultBackgroundColor"), 0f);
        assertTrue(((WallpaperApplicationContext) host.service.getApplication())
                .getBitmapManager().getIgnoreOrientation());
        host.engine.onDestroy();
    }

    @Test
    @Config(application = Application.class)
    public void anApplicationThatIsNotAWallpaperApplicationContextIsRefused() {
        // With a plain Application the service cannot obtain a WallpaperApplicationContext, and
        // its error names the android:name attribute.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> Robolectric.setupService(FrameworkWallpaper.class));
        assertTrue(String.valueOf(e), String.valueOf(e).contains("android:name attribute"));
    }

    @Test
    public void offsetsMoveTheRendererAndShiftComponentsByTheirZ() {
        Host host = Host.start();
        Scene scene = host.renderer.getScene();

        // The third argument is the offset step; the x offset itself is 0, which the renderer
        // takes as is, and the change asks for 2 boosted frames.
        host.engine.onOffsetsChanged(0f, 0f, 0.25f, 0f, 0, 0);
        assertEquals(0f, host.renderer.getXOffset(), 0f);
        assertEquals(2, host.renderer.mBoostedFrames);
        host.frame();

        // -(xOffset - 0.5) * z: the particles lie at z 10, the sea at z 20 and is centred on x 0
        float[] particles = Host.field(scene.findComponentById("particles"), "mModelMatrix");
        // With x offset 0 the shift is -(0 - 0.5) * 10 = 5.
        assertEquals(5f, particles[12], 1e-4f);
        float[] sea = Host.field(scene.findComponentById("sea"), "mModelMatrix");
        // The sea at z 20 shifts by -(0 - 0.5) * 20 = 10, on top of minus half of 360, as it is
        // centred on x 0.
        assertEquals(10f - 360f / 2, sea[12], 1e-4f);
    }

    @Test
    public void offsetsAreIgnoredInPreview() {
        // Set before the engine starts, so offsets stay at the default 0.5 and boost no frames.
        ShadowWallpaperEngine.sPreview = true;
        Host host = Host.start();

        host.engine.onOffsetsChanged(0f, 0f, 0.25f, 0f, 0, 0);
        assertEquals(0.5f, host.renderer.getXOffset(), 0f);
        assertEquals(0, host.renderer.mBoostedFrames);
    }

    @Test
    public void aNewOrientationReloadsTheScene() {
        Host host = Host.start();
        Scene before = host.renderer.getScene();

        RuntimeEnvironment.setQualifiers("+land");
        host.service.onConfigurationChanged(host.service.getResources().getConfiguration());
        // The new scene arrives after some frames, so frames are played until the scene object
        // changes.
        host.frameUntil(() -> host.renderer.getScene() != before);
        assertNotSame(before, host.renderer.getScene());
    }

    @Test
    public void fireworksAreEnabledOnlyOnTheFirstOfJanuaryAndTheNinthOfAugust() {
        // The expectation is worked out from today's date, so the test holds on any day it runs.
        Calendar today = Calendar.getInstance();
        int month = today.get(Calendar.MONTH);
        int day = today.get(Calendar.DAY_OF_MONTH);
        boolean expected = (month == Calendar.JANUARY && day == 1)
                || (month == Calendar.AUGUST && day == 9);

        Host host = Host.start();
        // Both components start in the opposite state, so they only pass if the visibility change
        // resets them.
        Component first = firework(host, "fireworks1", !expected);
        Component last = firework(host, "fireworks9", !expected);
        host.engine.onVisibilityChanged(true);
        assertEquals(expected, first.isEnabled());
        assertEquals(expected, last.isEnabled());

        // Flipped again by hand; applying the scene has to restore the state the date decides.
        first.setEnabled(!expected);
        host.engine.onSceneApplied();
        assertEquals(expected, first.isEnabled());
    }

    /**
     * Adds a small Wave with the given id and state to the live scene, standing in for a firework
     * component.
     */
    private static Component firework(Host host, String id, boolean enabled) {
        Wave firework = new Wave(2, 2);
        firework.setId(id);
        firework.setEnabled(enabled);
        host.renderer.getScene().addComponent(firework);
        return firework;
    }
}
