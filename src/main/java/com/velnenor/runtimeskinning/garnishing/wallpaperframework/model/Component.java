package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model;

import com.velnenor.runtimeskinning.garnishing.wallpaperframework.rendering.WallpaperRenderer;

import java.util.Set;

/**
 * Base object for all drawable components in a {@link Scene}.
 */
public abstract class Component {
    private String mId = null;
    private boolean mEnabled = true;

    /**
     * Called when the context has been changed. Re-initialize OpenGL states.
     *
     * @param renderer The WallpaperRenderer object that initiated the draw call.
     */
    public abstract void contextChanged(WallpaperRenderer renderer);

    /**
     * Draws this object onto the scene.
     *
     * @param renderer The WallpaperRenderer object that initiated the draw call.
     * @param scene The context Scene that represents this object.
     * @param mvpMatrix The model-view-projection matrix that should be applied when drawing.
     */
    public abstract void render(WallpaperRenderer renderer, Scene scene, float[] mvpMatrix);

    /**
     * Retrieves the texture resource IDs used by this object and adds them to the supplied set.
     *
     * @param bitmaps A set to which the texture resource Ids should be added.
     */
    public abstract void getUsedBitmaps(Set<Integer> bitmaps);

    /**
     * Gets the id of this object. The id uniquely identifies the object in the {@link Scene}.
     *
     * @return The id of this object, or null if no id has been set.
     */
    public String getId() {
        return mId;
    }

    /**
     * Sets the id of this object. The id uniquely identifies the object in the {@link Scene}.
     *
     * @param id The id to be set.
     */
    public void setId(String id) {
        mId = id;
    }

    /**
     * Returns whether or not this object is enabled.
     *
     * @return True if this object is enabled, false otherwise.
     */
    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Enables or disables this object.
     *
     * @param enabled Whether or not this object should be enabled.
     */
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
