package com.velnenor.runtimeskinning.garnishing.wallpaperframework;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.Scene;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.SceneParser;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.rendering.WallpaperRenderer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host's part for a FrameworkWallpaper: Android creates the service and an engine, and
 * its GL thread calls the engine's renderer. Also the lookups by name that the tests share.
 */
final class Host {
    static final int WIDTH = 480;
    static final int HEIGHT = 800;

    final FrameworkWallpaper service;
    final FrameworkWallpaper.FrameworkEngine engine;
    final WallpaperRenderer renderer;

    private Host() {
        service = Robolectric.setupService(FrameworkWallpaper.class);
        engine = (FrameworkWallpaper.FrameworkEngine) service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        renderer = field(engine, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
    }

    /** Starts a wallpaper and plays frames until its scene is applied. */
    static Host start() {
        Host host = new Host();
        host.frameUntil(() -> host.renderer.getScene() != null);
        idle();
        return host;
    }

    /** Lets the main looper run what is posted to it: bitmap tasks' results, callbacks. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One frame on the GL thread, after the main looper's work. */
    void frame() {
        idle();
        renderer.onDrawFrame(null);
    }

    void frameUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            frame();
        }
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
            idle();
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static int id(String name, String type) {
        return context().getResources().getIdentifier(name, type, context().getPackageName());
    }

    static Scene parse(String name, float density) {
        return new SceneParser(context(), density).parseScene(id(name, "xml"));
    }

    /** The reason that the parser gives for refusing a scene. */
    static String refusal(String name) {
        try {
            parse(name, 1f);
        } catch (RuntimeException e) {
            return e.getCause().getMessage();
        }
        throw new AssertionError(name + " was not refused");
    }

    /** The application's bitmap manager, with the scene's bitmaps decoded into it. */
    static BitmapManager cache(Scene scene) {
        BitmapManager bitmaps = ((WallpaperApplicationContext) context()).getBitmapManager();
        for (int resId : scene.getUsedBitmaps()) {
            bitmaps.put(resId, BitmapFactory.decodeResource(context().getResources(), resId));
        }
        return bitmaps;
    }

    /** A renderer on the surface that has applied and drawn the scene once. */
    static WallpaperRenderer render(Scene scene) {
        WallpaperRenderer renderer = new WallpaperRenderer(cache(scene));
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
        renderer.setScene(scene);
        renderer.onDrawFrame(null);
        return renderer;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object object, String name) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(object);
            } catch (NoSuchFieldException e) {
                // Look in the super class
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }
}
