/*
 * Runs the shipped scene through Host.start, with the engine shadowed so that it answers
 * isPreview, and checks triggers on the "particles" effect. A tap must blast particles at the
 * tapped point. Touch moves must add one gravity modifier and then retarget that same modifier. A
 * further check makes parsing refuse an unknown trigger name.
 */
package com.velnenor.runtimeskinning.garnishing.wallpaperframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperManager;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.Particle;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.ParticleEffect;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modifiers.Modifier;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The shipped scene, 360 x 640 on a 480 x 800 surface: 0.75 scene units a pixel, with the origin
 * at the surface's centre.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class)
public class TriggersTest {

    @Test
    public void aTapBlastsParticlesAtTheTappedPoint() {
        Host host = Host.start();
        ParticleEffect particles =
                (ParticleEffect) host.renderer.getScene().findComponentById("particles");
        // A frame drawn before the tap shows that no particles already sit near the target, so the
        // later count can only come from the tap.
        host.frame();
        assertEquals(0, countAround(particles, 90f, -75f));

        // On the 480 x 800 surface, pixel x 360 maps to (360 − 240) × 0.75 = 90 in the scene.
        host.engine.onCommand(WallpaperManager.COMMAND_TAP, 360, 300, 0, null, false);
        host.frame(); // the emitter's clone blasts
        host.frame(); // its particles are born and move at most 180 pixels a second
        // Thirty particles must land within 7 units of the point on both axes, which the short
        // travel since birth allows.
        assertEquals(30, countAround(particles, 90f, -75f));
    }

    /**
     * Counts particles inside a 14 x 14 square in scene units centred on (x, y); the bounds are
     * strict.
     */
    private static int countAround(ParticleEffect effect, float x, float y) {
        int count = 0;
        for (Particle particle : effect.getParticles()) {
            if (Math.abs(particle.getX() - x) < 7f && Math.abs(particle.getY() - y) < 7f) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void aTouchMovePassesItsSpeedAndDirectionToTheSingleInstance() {
        Host host = Host.start();
        int flags = Host.field(host.engine, "mWindowFlags");
        // A clear FLAG_NOT_TOUCHABLE bit means the engine's window takes touches, which the move
        // events below need.
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        Object particles = host.renderer.getScene().findComponentById("particles");
        Set<Modifier> modifiers = Host.field(particles, "mModifiers");
        // A copy taken before touching lets the added modifier be found as the difference.
        Set<Modifier> before = new HashSet<Modifier>(modifiers);

        touch(host, MotionEvent.ACTION_DOWN, 1000, 240, 400);
        // 40 pixels right and 40 up is 30 units each way at 0.75; over the 100 ms between event
        // times that is 300 a second per axis, so 300√2 at π/4.
        touch(host, MotionEvent.ACTION_MOVE, 1100, 280, 360);
        assertEquals(before.size() + 1, modifiers.size());
        Set<Modifier> added = new HashSet<Modifier>(modifiers);
        added.removeAll(before);
        // Only one modifier was added, so the first element of the difference is that modifier.
        Modifier gravity = added.iterator().next();
        // 30 up and 30 right in 0.1 s
        assertEquals(300f * (float) Math.sqrt(2), Host.field(gravity, "mAcceleration"), 1e-2f);
        assertEquals((float) Math.PI / 4, Host.field(gravity, "mDirection"), 1e-5f);

        touch(host, MotionEvent.ACTION_MOVE, 1200, 280, 400);
        // The set size is unchanged, so the second move reused the single gravity instead of
        // adding another.
        assertEquals(before.size() + 1, modifiers.size());
        // 30 down in 0.1 s, retargeting the same gravity
        assertEquals(300f, Host.field(gravity, "mAcceleration"), 1e-2f);
        assertEquals((float) -Math.PI / 2, Host.field(gravity, "mDirection"), 1e-5f);
    }

    @Test
    public void anUnknownTriggerIsRefused() {
        assertTrue(Host.refusal("unknown_trigger_scene").contains("wink is not a valid trigger"));
    }

    private static void touch(Host host, int action, long time, float x, float y) {
        // The down time and the event time both take the given time, so the gaps between calls set
        // the measured speed; recycle returns the event after the engine has handled it.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        host.engine.onTouchEvent(event);
        event.recycle();
    }
}
