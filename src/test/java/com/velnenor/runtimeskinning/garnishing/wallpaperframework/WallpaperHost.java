/*
 * Runs the wallpaper for about one second of wall-clock time, drawing frames in a loop. It injects
 * an offset change at frame 5, a tap at frame 10 and a down, move and up touch at frame 15. It
 * then prints the scene size, the renderer's x offset, whether each used texture loaded, and each
 * component's state and particle count. Nothing is asserted; the printed report is the output, and
 * the engine is destroyed at the end.
 */
package com.velnenor.runtimeskinning.garnishing.wallpaperframework;

import android.app.WallpaperManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.Component;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.Scene;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.ParticleEffect;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: runs the wallpaper with Robolectric as its host for about a second, delivers an
 * offset change, a tap and a touch, and prints what the scene computed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class)
public class WallpaperHost {

    @Test
    public void run() {
        Host host = Host.start();
        Scene scene = host.renderer.getScene();

        // The loop is bounded by time rather than frame count, so a slow run may draw fewer frames
        // and skip later events.
        long end = System.currentTimeMillis() + 1000;
        for (int frame = 0; System.currentTimeMillis() < end; frame++) {
            if (frame == 5) {
                // Passes x offset 0.25, x step 0.25 and −120 pixels, with zero for every y value.
                host.engine.onOffsetsChanged(0.25f, 0, 0.25f, 0, -120, 0);
            } else if (frame == 10) {
                host.engine.onCommand(WallpaperManager.COMMAND_TAP, 360, 300, 0, null, false);
            } else if (frame == 15) {
                // Touch times use uptimeMillis, the time base of MotionEvent; the move comes 50 ms
                // after the down and the up 50 ms after that.
                long t = SystemClock.uptimeMillis();
                touch(host, MotionEvent.ACTION_DOWN, t, 100, 500);
                touch(host, MotionEvent.ACTION_MOVE, t + 50, 200, 450);
                touch(host, MotionEvent.ACTION_UP, t + 100, 200, 450);
            }
            host.frame();
        }

        System.out.println("scene " + scene.getWidth() + " x " + scene.getHeight()
                + ", x offset " + host.renderer.getXOffset());
        for (int resId : scene.getUsedBitmaps()) {
            System.out.println("texture " + host.service.getResources().getResourceEntryName(resId)
                    + " loaded: " + (host.renderer.getTextureLibrary().getTexture(resId) != null));
        }
        // Reads the private component list so that every component is reported in scene order.
        List<Component> components = Host.field(scene, "mComponents");
        for (Component component : components) {
            System.out.println(component.getClass().getSimpleName() + " " + component.getId()
                    + (component.isEnabled() ? " enabled" : " disabled")
                    + (component instanceof ParticleEffect ? ", particles: "
                            + ((ParticleEffect) component).getParticleCount() : ""));
        }
        host.engine.onDestroy();
    }

    /**
     * Same helper as in TriggersTest: one event is built, delivered and recycled per call.
     */
    private static void touch(Host host, int action, long time, float x, float y) {
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        host.engine.onTouchEvent(event);
        event.recycle();
    }
}
