/*
 * Wraps one OpenGL ES 2 texture made from a Bitmap. load records the bitmap's size, creates a GL
 * texture name, binds it on unit 0, sets linear filtering and edge clamping, and uploads the
 * pixels. unload deletes the texture. A loaded flag blocks a second load and turns unload into a
 * no-op when nothing is loaded.
 */
package com.velnenor.runtimeskinning.garnishing.wallpaperframework.rendering;

import static android.opengl.GLES20.*;
import static com.velnenor.runtimeskinning.garnishing.wallpaperframework.Utils.checkGlError;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

public class Texture {
    private static final String TAG = Texture.class.getSimpleName();
    private static final boolean LOCAL_LOG = false;

    /**
     * The resource ID is only shown in the upload error check; no data is fetched with it here.
     */
    private final int mResId;
    /**
     * Stays 0 until load generates a name; unload does not reset it.
     */
    private int mTextureName;
    private int mWidth;
    private int mHeight;
    private boolean mLoaded;

    public Texture(int resId){
        mResId = resId;
        mWidth = 0;
        mHeight = 0;
        mTextureName = 0;
        mLoaded = false;
    }

    public int getResId(){
        return mResId;
    }

    public int getTextureName(){
        return mTextureName;
    }

    public int getWidth(){
        return mWidth;
    }

    public int getHeight(){
        return mHeight;
    }

    /**
     * Load a bitmap to GPU memory using OpenGL ES 2
     * @param bitmap - Data to load into the texture
     */
    public void load(Bitmap bitmap){
        // A second load throws unless unload ran in between.
        if (mLoaded){
            throw new RuntimeException("Texture has already been loaded.");
        }
        mWidth = bitmap.getWidth();
        mHeight = bitmap.getHeight();

        // Acquire a name for the texture
        int[] textureNames = new int[1];
        glGenTextures(1, textureNames, 0);
        mTextureName = textureNames[0];
        checkGlError("glGenTextures");

        // Bind the texture
        glActiveTexture(GL_TEXTURE0);
        // Binding first makes the parameter and image calls below apply to this texture.
        glBindTexture(GL_TEXTURE_2D, mTextureName);

        // Set filtering
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);

        // Set wrapping mode
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);

        // Load the bitmap as a texture
        GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);
        checkGlError("texImage2D - Resource: " + Integer.toHexString(mResId));

        mLoaded = true;
    }

    /**
     * Unload the texture from GPU memory
     */
    public void unload(){
        // Repeated unload calls are harmless, and nothing is deleted when load never ran.
        if (mLoaded){
            mLoaded = false;
            glDeleteTextures(1, new int[]{ mTextureName }, 0);
        }
    }

}
