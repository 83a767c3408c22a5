package com.velnenor.runtimeskinning.garnishing.wallpaperframework.rendering;

import static android.opengl.GLES20.*;

import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.runtimeskinning.garnishing.wallpaperframework.BitmapManager;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.Utils;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.Scene;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * <i>GLSurfaceView.Renderer</i> for an OpenGL ES 2 live wallpaper. It renders
 * the current <i>Scene</i> and loads the textures of a newly set scene before
 * applying it.
 */
public class WallpaperRenderer implements GLSurfaceView.Renderer {
    private final static String TAG = WallpaperRenderer.class.getSimpleName();
    private final static boolean LOCAL_LOG = false;

    /**
     * The listener to inform when the renderer has ended loading scene.
     */
    public static interface OnSceneAppliedListener {
        public void onSceneApplied();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private OnSceneAppliedListener mOnSceneAppliedListener = null;

    private final float[] mMvpMatrix = new float[16];
    private final float[] mProjectionMatrix = new float[16];
    private final float[] mViewMatrix = new float[16];

    private float mXOffset = 0;

    private int mSurfaceWidth = 0;
    private int mSurfaceHeight = 0;

    private float[] mDefaultBackgroundColor = new float[] { 0.0f, 0.0f, 0.0f, 1.0f };

    private Scene mScene = null;
    private Scene mLoadingScene = null;
    private Set<Integer> mLoadingTextures = null;

    private int mMinFrameInterval = 16;

    private Map<Class<? extends Shader>, Shader> mShaders = new HashMap<Class<? extends Shader>, Shader>();

    private Shader mCurrentShader = null;

    private long mCurrentTimeMillis = 0L;
    private int mFps = 0;
    private long mLastFpsReport = 0L;

    private long mNextRender = 0L;

    public int mBoostedFrames = 0;

    // The texture library
    private TextureLibrary mTextureLibrary;

    public WallpaperRenderer(BitmapManager bitmapManager) {
        mTextureLibrary = new TextureLibrary(bitmapManager);
    }

    @Override
    public synchronized void onDrawFrame(GL10 unused) {

        // Estimate frame rate
        int frameInterval = mMinFrameInterval;
        if (mBoostedFrames > 0) {
            mBoostedFrames--;
            frameInterval = 1000 / 60;
        }

        // Verify next frame time
        mCurrentTimeMillis = System.currentTimeMillis();
        mNextRender += frameInterval;
        if (mCurrentTimeMillis > mNextRender || mNextRender > mCurrentTimeMillis + (frameInterval * 2)) {
            mNextRender = mCurrentTimeMillis + frameInterval;
        }

        long sleepTime = mNextRender - mCurrentTimeMillis;

        if (mLoadingTextures != null){
            mTextureLibrary.loadTextures(mLoadingTextures, sleepTime);
            if (mLoadingTextures.size() == 0){
                applyLoadedScene(mLoadingScene);
            }
        } else if (sleepTime > 0) {
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                return;
            }
        }

        // Clear frame
        glClear(GL_COLOR_BUFFER_BIT);

        // Render scene
        if (mScene != null) {
            mScene.render(this, null, mMvpMatrix);
        }
    }

    @Override
    public synchronized void onSurfaceChanged(GL10 unused, int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        updateView();
    }

    @Override
    public synchronized void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // Set up alpha blending
        glEnable(GL_BLEND);
        glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);

        // Unload all Shaders as the GL context has been lost
        mShaders.clear();
        mCurrentShader = null;

        mTextureLibrary.unloadAllTextures();

        if (mLoadingScene != null){
            mLoadingTextures = mLoadingScene.getUsedBitmaps();
        } else if(mScene != null ){
            mLoadingScene = mScene;
            mLoadingTextures = mScene.getUsedBitmaps();
        }

        mScene = null;
    }

    /**
     * Get the current offset on the x-axis.
     *
     * @return the current offset on the x-axis.
     */
    public float getXOffset() {
        return mXOffset;
    }

    /**
     * Set the current offset on the x-axis.
     *
     * @param xOffset
     *            - The current x-offset
     */
    public void setXOffset(float xOffset) {
        mXOffset = xOffset;
    }

    /**
     * Get the width of the View Surface
     *
     * @return the width of the View Surface
     */
    public int getSurfaceWidth() {
        return mSurfaceWidth;
    }

    /**
     * Get the height of the View Surface
     *
     * @return the height of the View Surface
     */
    public int getSurfaceHeight() {
        return mSurfaceHeight;
    }

    /**
     * Set the default background color, this is only used when there is no scene.
     *
     * @param color
     *            The background color in ARGB (Alpha/Red/Green/Blue) int
     *            format.
     */
    public void setDefaultBackgroundColor(int color) {
        Utils.colorIntToFloats(color, mDefaultBackgroundColor);
    }

    public Scene getScene() {
        return mScene;
    }

    /**
     * Sets the scene to be rendered. The scene is applied once its textures
     * have been loaded; a null scene stops rendering at once and is applied
     * on the next frame.
     *
     * @param scene
     *            The Scene to be rendered.
     */
    public void setScene(Scene scene) {
        if (scene != null){
            mLoadingScene = scene;
            mLoadingTextures = scene.getUsedBitmaps();
        } else {
            mScene = null;
            mLoadingScene = null;
            mLoadingTextures = new HashSet<Integer>();
        }
    }

    /**
     * Sets the maximum frames per second for this wallpaper.
     *
     * @param frameRate
     *            - The wanted maximum frames per second.
     */
    public void setFrameRate(int frameRate) {
        mMinFrameInterval = 1000 / frameRate;
    }

    /**
     * Boosts the frame-rate so that the next frames will be rendered at a
     * maximum of 60 FPS.
     *
     * @param frames
     *            - The frames to render at max FPS.
     */
    public void boostFrameRate(int frames) {
        mBoostedFrames = frames;
    }

    /**
     * Gets the Texture library managed by this renderer.
     *
     * @return - The Texture library of the renderer.
     */
    public TextureLibrary getTextureLibrary() {
        return mTextureLibrary;
    }

    /**
     * Get the shared instance of the given Shader class, creating it if needed.
     *
     * @param cls
     *            - The ShaderClass to be requested
     */
    @SuppressWarnings("unchecked")
    public <T extends Shader> T getShader(Class<T> cls) {
        Shader result = mShaders.get(cls);
        if (result == null) {
            try {
                result = cls.newInstance();
                mShaders.put(cls, result);
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return (T) result;
    }

    /**
     * Set the Shader that are used to render the View.
     *
     * @param shader
     *            - The Shader that should be used to render the View.
     */
    public void useShader(Shader shader) {
        if (mCurrentShader != shader) {
            if (mCurrentShader != null) {
                mCurrentShader.stopUsingShader();
            }
            mCurrentShader = shader;
            mCurrentShader.useShader();
        }
    }

    public long getCurrentTimeMillis(){
        return mCurrentTimeMillis;
    }

    /**
     * Set the on-scene-applied-listener, this will be registered to be
     * called on the UI thread when a scene has been completely applied.
     * If there is currently a listener registered same will be replaced.
     * @param listener - The listener to be registered.
     */
    public void setOnSceneAppliedListener(OnSceneAppliedListener listener){
        mOnSceneAppliedListener = listener;
    }

    private void applyLoadedScene(Scene scene){
        mScene = scene;
        mLoadingScene = null;
        mLoadingTextures = null;

        updateView();

        if (mScene != null){
            mScene.contextChanged(this);
            mTextureLibrary.unloadAllTexturesExcept(mScene.getUsedBitmaps());
        } else {
            mTextureLibrary.unloadAllTextures();
        }
        dispatchOnSceneApplied();
    }

    private void updateView(){
        // Update projection
        float widthHeightRatio = 1.0f;
        float[] backgroundColor = mDefaultBackgroundColor;
        if (mScene != null) {
            backgroundColor = mScene.getBackgroundColor();
            widthHeightRatio = Math.min(
                    mScene.getWidth() / mSurfaceWidth,
                    mScene.getHeight() / mSurfaceHeight);
            glClearColor(backgroundColor[0], backgroundColor[1], backgroundColor[2], backgroundColor[3]);
        } else {
            glClearColor(backgroundColor[0], backgroundColor[1], backgroundColor[2], backgroundColor[3]);
        }

        final float half_w = (mSurfaceWidth*widthHeightRatio)/2f;
        final float half_h = (mSurfaceHeight*widthHeightRatio)/2f;

        glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
        Matrix.orthoM(mProjectionMatrix, 0, -half_w, half_w, -half_h, half_h, 0, 1);

        // Set view matrix
        Matrix.setLookAtM(mViewMatrix, 0, 0, 0, -1, 0, 0, 0, 0.0f, -1.0f, 0.0f);

        // Calculate MVP matrix
        Matrix.multiplyMM(mMvpMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);
    }

    private void dispatchOnSceneApplied(){
        if (mOnSceneAppliedListener != null){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mOnSceneAppliedListener != null){
                        mOnSceneAppliedListener.onSceneApplied();
                    }
                }
            });
        }
    }
}
