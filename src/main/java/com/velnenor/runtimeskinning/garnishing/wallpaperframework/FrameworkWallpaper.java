/*
 * Runs a live wallpaper that parses a scene from the app's "scene" XML resource, waits until every
 * bitmap the scene uses is loaded through the shared bitmap manager, and then hands the scene to
 * an OpenGL ES 2 renderer drawing into the wallpaper surface. The service reads optional bool,
 * integer and color resources once in onCreate, and each engine uses them for frame rate,
 * background colour, render mode and reload behaviour. Each engine registers in the service's
 * engine list and as a bitmap listener, so rotations reach it and a finished batch can complete a
 * pending scene. Touch, offset and launcher commands become scene-coordinate events with speed and
 * direction, dispatched under the renderer's lock.
 */
package com.velnenor.runtimeskinning.garnishing.wallpaperframework;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.Component;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.Scene;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.SceneParser;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.EventReceiver;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.ParticleParser;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.rendering.WallpaperRenderer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * Class that extends Android's WallpaperService to render a scene described
 * by an XML resource with OpenGL.
 */
public class FrameworkWallpaper extends WallpaperService {

    private static final String TAG = FrameworkWallpaper.class.getSimpleName();

    /**
     * Names of optional app resources looked up by name in onCreate; when one is absent the field
     * default below is kept.
     */
    private static final String RESOURCE_RELOAD_RESOURCES_ON_ORIENTATION_CHANGED = "reload_resources_on_orientation_changed";
    private static final String RESOURCE_RELOAD_SCENE_ON_ORIENTATION_CHANGED = "reload_scene_on_orientation_changed";
    private static final String RESOURCE_RENDERMODE_CONTINUOUSLY = "rendermode_continuously";
    private static final String RESOURCE_FRAMERATE = "frame_rate";
    private static final String RESOURCE_DEFAULT_BACKGROUND_COLOR = "default_background_color";
    private static final String RESOURCE_SCENE = "scene";

    /**
     * Shared by all engines of this service; taken from the application object in onCreate.
     */
    private BitmapManager mBitmapManager;
    /**
     * Last orientation seen, so onConfigurationChanged notifies engines only when the orientation
     * itself changes.
     */
    private int mOrientation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * Fixed in onCreate; mDensity goes to SceneParser and mDensityDpi to BitmapManager.loadBatch.
     */
    private float mDensity;
    private int mDensityDpi;

    /**
     * Engines currently alive; each adds itself in its onCreate and removes itself in its
     * onDestroy.
     */
    private List<FrameworkEngine> mEngines = new ArrayList<FrameworkWallpaper.FrameworkEngine>();

    /**
     * Identifier of the "scene" xml resource, or 0 when the package has none.
     */
    private int mSceneResId;

    private boolean mReloadSceneOnOrientationChanged = true;
    private boolean mReloadResourcesOnOrientationChanged = true;
    private boolean mRendermodeContinuously = false;
    private int mFrameRate = 60;
    private int mDefaultBackgroundColor = 0xFF000000;

    @Override
    public void onCreate() {
        super.onCreate();

        // The manifest must name WallpaperApplicationContext (or a subclass) as the application,
        // or the service fails at creation with this exception.
        if (getApplicationContext() instanceof WallpaperApplicationContext) {
            mBitmapManager = ((WallpaperApplicationContext) getApplicationContext()).getBitmapManager();
        } else {
            throw new RuntimeException("You have to specify " + WallpaperApplicationContext.class.getCanonicalName() +
                    " as the application context by setting the " +
                    "android:name attribute in the application tag.");
        }

        mSceneResId = getResources().getIdentifier(RESOURCE_SCENE, "xml", getPackageName());

        mReloadSceneOnOrientationChanged = getBooleanResource(
                RESOURCE_RELOAD_SCENE_ON_ORIENTATION_CHANGED,
                mReloadResourcesOnOrientationChanged);
        mReloadResourcesOnOrientationChanged = getBooleanResource(
                RESOURCE_RELOAD_RESOURCES_ON_ORIENTATION_CHANGED,
                mReloadResourcesOnOrientationChanged);
        mRendermodeContinuously = getBooleanResource(RESOURCE_RENDERMODE_CONTINUOUSLY,
                mRendermodeContinuously);
        mFrameRate = getIntegerResource(RESOURCE_FRAMERATE, mFrameRate);
        mDefaultBackgroundColor = getColorResource(RESOURCE_DEFAULT_BACKGROUND_COLOR,
                mDefaultBackgroundColor);

        // When resources are not reloaded on rotation, the bitmap manager is told to ignore
        // orientation.
        mBitmapManager.setIgnoreOrientation(!mReloadResourcesOnOrientationChanged);

        Configuration config = getResources().getConfiguration();

        // Seeds the comparison used by onConfigurationChanged.
        mOrientation = config.orientation;

        // Screens whose smallest width is at least 600 dp use a fixed density of 3.0 and
        // DENSITY_XXHIGH instead of the display's own values; both feed scene parsing and bitmap
        // loading.
        if (config.smallestScreenWidthDp >= 600) {
            // This is a tablet
            mDensity = 3.0f;
            mDensityDpi = DisplayMetrics.DENSITY_XXHIGH;
        } else {
            // This is not a tablet
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            mDensity = displayMetrics.density;
            mDensityDpi = displayMetrics.densityDpi;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() {
        return new FrameworkEngine();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Other configuration changes, such as locale, are not passed on to the engines.
        if (newConfig.orientation != mOrientation) {
            mOrientation = newConfig.orientation;
            for (FrameworkEngine engine : mEngines) {
                engine.onOrientationChanged(mOrientation);
            }
        }
    }

    /**
     * Engine for the wallpaper service.
     */
    public class FrameworkEngine extends Engine implements BitmapManagerListener,
            WallpaperRenderer.OnSceneAppliedListener {

        /**
         * Created in initializeSurface and set to null in onDestroy, which is why several
         * callbacks check it for null.
         */
        protected GlWallpaperSurfaceView mSurfaceView;
        /**
         * Serves as the monitor for every scene change, offset update and event dispatch in this
         * engine.
         */
        private WallpaperRenderer mRenderer = null;

        /**
         * Scene parsed but still waiting for bitmaps, with the ids it needs; both are null when
         * nothing is pending and are cleared by setScene.
         */
        private Scene mLoadingScene = null;
        private Set<Integer> mRequiredBitmaps = null;

        /**
         * Kept so a newly applied scene starts at the current offset; 0.5 is the centre, and it
         * stays there in preview.
         */
        private float mXOffset = 0.5f;

        // The last touch [0] and offset [1] positions, in scene coordinates, and their times
        private final float[] mLastEventX = new float[2];
        private final float[] mLastEventY = new float[2];
        /**
         * A time of -1 marks that a stream has no earlier event, so its first event gets zero
         * speed.
         */
        private final long[] mLastEventTime = new long[] { -1, -1 };

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);

            // Registering before loadScene lets a batch that finishes later reach
            // bitmapBatchLoaded.
            mEngines.add(this);
            mBitmapManager.addListener(this);

            // Must precede loadScene, because setScene does nothing when mSurfaceView is null.
            initializeSurface();

            loadScene();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            mEngines.remove(this);
            mBitmapManager.removeListener(this);

            mSurfaceView.onDestroy();
            mSurfaceView = null;
        }

        @Override
        public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
            mSurfaceView.requestRender();
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
                float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            if (!isPreview()) {
                mXOffset = xOffset;
                if (mSurfaceView != null) {
                    synchronized (mRenderer) {
                        mRenderer.setXOffset(mXOffset);
                        mRenderer.boostFrameRate(2);
                    }
                    // Offset event position is the surface centre minus the pixel offset; with
                    // width 1080 and xPixelOffset -540 this gives x = 540 + 540 = 1080 before
                    // conversion to scene coordinates.
                    dispatchEvent(EventReceiver.OFFSET,
                            mRenderer.getSurfaceWidth() / 2f - xPixelOffset,
                            mRenderer.getSurfaceHeight() / 2f - yPixelOffset,
                            SystemClock.uptimeMillis());
                    mSurfaceView.requestRender();
                }
            }
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            int type;
            // Only down, up and move are forwarded; any other action returns without dispatch.
            // Touch delivery itself is switched on or off in loadScene.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    type = EventReceiver.TOUCH_DOWN;
                    break;
                case MotionEvent.ACTION_UP:
                    type = EventReceiver.TOUCH_UP;
                    break;
                case MotionEvent.ACTION_MOVE:
                    type = EventReceiver.TOUCH_MOVE;
                    break;
                default:
                    return;
            }
            dispatchEvent(type, event.getX(), event.getY(), event.getEventTime());
        }

        @Override
        public Bundle onCommand(String action, int x, int y, int z, Bundle extras,
                boolean resultRequested) {
            // Tap, secondary tap and drop commands are stamped with the uptime clock; the result
            // always comes from the superclass.
            if (WallpaperManager.COMMAND_TAP.equals(action)) {
                dispatchEvent(EventReceiver.TAP, x, y, SystemClock.uptimeMillis());
            } else if (WallpaperManager.COMMAND_SECONDARY_TAP.equals(action)) {
                dispatchEvent(EventReceiver.SECONDARY_TAP, x, y, SystemClock.uptimeMillis());
            } else if (WallpaperManager.COMMAND_DROP.equals(action)) {
                dispatchEvent(EventReceiver.DROP, x, y, SystemClock.uptimeMillis());
            }
            return super.onCommand(action, x, y, z, extras, resultRequested);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (mSurfaceView != null) {
                if (visible) {
                    mSurfaceView.onResume();
                    // Fireworks are re-evaluated on each showing, so a wallpaper left running
                    // picks up a change of day when it is next shown.
                    enableFireworks();
                } else {
                    mSurfaceView.onPause();
                }
            }
        }

        @Override
        public void bitmapLoaded(int resId, Bitmap b, Object batchTag) {
            // No interest in handling this information
        }

        @Override
        public void bitmapBatchLoaded(SparseArray<Bitmap> bitmaps, Object batchTag, boolean cancelled) {
            // Batches from the shared manager may belong to any listener, so the pending scene's
            // own id set is queried again instead of using the batch passed in.
            if (mLoadingScene != null && mRequiredBitmaps != null) {
                // A scene is being loaded, lets see if all its required bitmaps have been loaded
                SparseArray<Bitmap> batch = mBitmapManager.getBatch(mRequiredBitmaps);
                // A returned batch smaller than the required set means some bitmaps are still
                // unavailable, and the scene stays pending.
                if (batch.size() == mRequiredBitmaps.size()) {
                    setScene(mLoadingScene);
                } else {
                    Log.w(TAG, "Bitmaps finished loading but all are not available.");
                }
            }
        }

        @Override
        public void onSceneApplied() {
            // setScene switches to continuous rendering; once the renderer reports the scene
            // applied, rendering returns to on-demand unless continuous mode was configured.
            if (!mRendermodeContinuously) {
                mSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            }
            enableFireworks();
        }

        public void onOrientationChanged(int orientation) {
            // Parses the scene and loads its bitmaps again; the current scene stays until setScene
            // replaces it.
            if (mReloadSceneOnOrientationChanged) {
                loadScene();
            }
        }

        /**
         * GLSurfaceView that renders into the wallpaper engine's surface rather than a view's own
         * surface.
         */
        public class GlWallpaperSurfaceView extends GLSurfaceView {

            public GlWallpaperSurfaceView(final Context context) {
                super(context);
            }

            @Override
            public SurfaceHolder getHolder() {
                return getSurfaceHolder();
            }

            public void onDestroy() {
                // GLSurfaceView stops its rendering thread in onDetachedFromWindow, so the
                // engine's onDestroy calls it directly.
                this.onDetachedFromWindow();
            }

        }

        private void initializeSurface() {
            // Fix GL settings
            mSurfaceView = new GlWallpaperSurfaceView(FrameworkWallpaper.this);
            // Client version must be set before setRenderer; keeping the EGL context on pause lets
            // visibility changes avoid recreating GL resources where the device allows it.
            mSurfaceView.setEGLContextClientVersion(2);
            mSurfaceView.setPreserveEGLContextOnPause(true);

            mRenderer = new WallpaperRenderer(mBitmapManager);
            mRenderer.setFrameRate(mFrameRate);

            // Default background color
            mRenderer.setDefaultBackgroundColor(mDefaultBackgroundColor);

            mRenderer.setOnSceneAppliedListener(this);
            mSurfaceView.setRenderer(mRenderer);

            // Set after setRenderer, because GLSurfaceView accepts a render mode only once a
            // renderer exists.
            mSurfaceView.setRenderMode(mRendermodeContinuously ?
                    GLSurfaceView.RENDERMODE_CONTINUOUSLY : GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }

        private void loadScene() {
            // A new parser each time, so the particle parser queried below reflects only this
            // scene's particle definitions.
            SceneParser parser = new SceneParser(FrameworkWallpaper.this, mDensity);
            mLoadingScene = parser.parseScene(mSceneResId);
            setTouchEventsEnabled(((ParticleParser) parser.getComponentParser(
                    ParticleParser.TAG_NAME)).getUsesTouch());

            // When parsing yields null, no scene is applied and the one already shown stays.
            if (mLoadingScene != null) {
                mRequiredBitmaps = mLoadingScene.getUsedBitmaps();
                SparseArray<Bitmap> batch = mBitmapManager.loadBatch(mRequiredBitmaps, mDensityDpi);
                // If every bitmap is already available the scene is applied at once; otherwise
                // bitmapBatchLoaded applies it when loading finishes.
                if (mRequiredBitmaps.size() == batch.size()) {
                    setScene(mLoadingScene);
                }
            }
        }

        private void setScene(Scene scene) {
            // Pending state is cleared first so a later batch callback cannot apply the same scene
            // again.
            mLoadingScene = null;
            mRequiredBitmaps = null;
            if (mSurfaceView != null) {
                // Rendering stays continuous until onSceneApplied reports that the renderer has
                // taken the scene.
                mSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                synchronized (mRenderer) {
                    mRenderer.setScene(scene);
                    // The new scene receives the current wallpaper offset.
                    mRenderer.setXOffset(mXOffset);
                }
                mSurfaceView.requestRender();
            }
        }

        /**
         * Delivers a host event to the receivers of the applied scene.
         *
         * @param type One of the event type constants in {@link EventReceiver}.
         * @param x The x position on the surface, in pixels.
         * @param y The y position on the surface, in pixels.
         * @param time The time of the event, in {@link SystemClock#uptimeMillis()}.
         */
        private void dispatchEvent(int type, float x, float y, long time) {
            synchronized (mRenderer) {
                Scene scene = mRenderer.getScene();
                if (scene == null) {
                    return;
                }
                // Scene coordinates: origin at the surface centre, scaled as the renderer fits the
                // scene to the surface, y down
                int width = mRenderer.getSurfaceWidth();
                int height = mRenderer.getSurfaceHeight();
                // The smaller scene-to-surface ratio sets the scale; with a 1000x2000 surface and
                // a 500x1000 scene, scale is 0.5, so a touch at (750, 1000) maps to (125, 0).
                float scale = Math.min(scene.getWidth() / width, scene.getHeight() / height);
                x = (x - width / 2f) * scale;
                y = (y - height / 2f) * scale;

                // Touch moves and ups move on from the last touch, offsets from the last offset;
                // other events have no motion
                int stream = type == EventReceiver.OFFSET ? 1 : 0;
                float speed = 0;
                float direction = 0;
                // Motion needs an earlier event in the same stream and a strictly later time,
                // which also keeps the division below from being by zero.
                if ((type == EventReceiver.TOUCH_MOVE || type == EventReceiver.TOUCH_UP
                        || type == EventReceiver.OFFSET) && mLastEventTime[stream] >= 0
                        && time > mLastEventTime[stream]) {
                    float dx = x - mLastEventX[stream];
                    float dy = y - mLastEventY[stream];
                    // Speed in scene units per second: moving from (100, 0) at 1000 ms to (125, 0)
                    // at 1050 ms gives 25 * 1000 / 50 = 500.
                    speed = (float) Math.hypot(dx, dy) * 1000f / (time - mLastEventTime[stream]);
                    // Angle in radians with dy negated, so upward motion on screen has a positive
                    // angle.
                    direction = (float) Math.atan2(-dy, dx);
                }
                // History is recorded only for offsets and types numbered at or below TOUCH_MOVE;
                // taps and drops leave it untouched.
                if (type <= EventReceiver.TOUCH_MOVE || type == EventReceiver.OFFSET) {
                    mLastEventX[stream] = x;
                    mLastEventY[stream] = y;
                    mLastEventTime[stream] = time;
                }

                scene.dispatchEvent(type, x, y, speed, direction);
            }
        }

        private void enableFireworks() {
            // True only on the two month-and-day pairs tested below, by the device's local
            // calendar; every call sets all nine components either way.
            boolean enabled = false;

            Calendar c = Calendar.getInstance();
            int month = c.get(Calendar.MONTH);
            int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);

            if ((month == Calendar.JANUARY && dayOfMonth == 1)
                    || (month == Calendar.AUGUST && dayOfMonth == 9)) {
                enabled = true;
            }

            // Ids the scene does not contain are skipped by enableComponent.
            synchronized (mRenderer) {
                Scene scene = mRenderer.getScene();
                if (scene != null) {
                    enableComponent(scene, "fireworks1", enabled);
                    enableComponent(scene, "fireworks2", enabled);
                    enableComponent(scene, "fireworks3", enabled);
                    enableComponent(scene, "fireworks4", enabled);
                    enableComponent(scene, "fireworks5", enabled);
                    enableComponent(scene, "fireworks6", enabled);
                    enableComponent(scene, "fireworks7", enabled);
                    enableComponent(scene, "fireworks8", enabled);
                    enableComponent(scene, "fireworks9", enabled);
                }
            }
        }

        private void enableComponent(Scene scene, String id, boolean enabled) {
            Component comp = scene.findComponentById(id);
            if (comp != null) {
                comp.setEnabled(enabled);
            }
        }
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists, and the default is
     * returned then.
     */
    public boolean getBooleanResource(String key, boolean defaultValue) {
        int id = getResources().getIdentifier(key, "bool", getPackageName());
        return id != 0 ? getResources().getBoolean(id) : defaultValue;
    }

    public int getIntegerResource(String key, int defaultValue) {
        int id = getResources().getIdentifier(key, "integer", getPackageName());
        return id != 0 ? getResources().getInteger(id) : defaultValue;
    }

    public int getColorResource(String key, int defaultValue) {
        int id = getResources().getIdentifier(key, "color", getPackageName());
        return id != 0 ? getResources().getColor(id) : defaultValue;
    }
}
