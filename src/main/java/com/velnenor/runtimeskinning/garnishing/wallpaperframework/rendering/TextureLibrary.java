package com.velnenor.runtimeskinning.garnishing.wallpaperframework.rendering;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.velnenor.runtimeskinning.garnishing.wallpaperframework.BitmapManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TextureLibrary {
    private final BitmapManager mBitmapManager;
    private final HashMap<Integer, Texture> mTextures;

    @SuppressLint("UseSparseArrays")
    public TextureLibrary(BitmapManager bitmapManager) {
        mBitmapManager = bitmapManager;
        mTextures = new HashMap<Integer, Texture>();
    }

    /**
     * Loads the textures identified by the provided IDs. IDs are removed from the set
     * when the corresponding texture is loaded, or if it has been loaded by a previous call.
     *
     * @param resIds
     *            - The IDs of the textures to load.
     * @param duration
     *            - The time to spend loading textures. Please note that this is not an exact
     *            limit, at least one texture is loaded and a texture that takes more than
     *            this time to load is still fully loaded.
     */
    public void loadTextures(Set<Integer> resIds, long duration) {
        long exitTime = System.currentTimeMillis() + duration;

        // Remove already loaded ids from list
        Iterator<Integer> itr = resIds.iterator();
        while (itr.hasNext()){
            if (mTextures.containsKey(itr.next())){
                itr.remove();
            }
        }

        // Load required bitmaps
        boolean firstTexture = true;
        SparseArray<Bitmap> bitmaps = mBitmapManager.getBatch(resIds);

        for (int i = 0; i < bitmaps.size(); i++) {
            if (System.currentTimeMillis() > exitTime && !firstTexture){
                break;
            }
            firstTexture = false;

            int resId = bitmaps.keyAt(i);
            Texture texture = new Texture(resId);
            texture.load(bitmaps.valueAt(i));
            mTextures.put(resId, texture);
            resIds.remove(resId);
        }
    }

    /**
     * Unloads and removes the indicated textures.
     *
     * @param resIds
     *            - The resource IDs for the textures to unload.
     */
    public void unloadTextures(Set<Integer> resIds) {
        for (int resId : resIds) {
            Texture texture = mTextures.remove(resId);
            if (texture != null) {
                texture.unload();
            }
        }
    }

    /**
     * Unloads and removes all textures except those defined in the set of retainResIds.
     *
     * @param retainResIds
     *            - The resource IDs of textures to not unload.
     */
    public void unloadAllTexturesExcept(Set<Integer> retainResIds) {
        Iterator<Map.Entry<Integer, Texture>> itr = mTextures.entrySet().iterator();
        while (itr.hasNext()){
            Map.Entry<Integer, Texture> entry = itr.next();
            if (!retainResIds.contains(entry.getKey())){
                entry.getValue().unload();
                itr.remove();
            }
        }
    }

    /**
     * Unloads and empties the texture library.
     */
    public void unloadAllTextures() {
        for (Texture texture : mTextures.values()) {
            texture.unload();
        }
        mTextures.clear();
    }

    /**
     * Retrieves a texture if it has been loaded
     *
     * @param resId
     *            - The resource ID of the texture to retrieve.
     * @return The texture or null if the texture has not been loaded.
     */
    public Texture getTexture(int resId){
        return mTextures.get(resId);
    }

}
