package com.velnenor.runtimeskinning.garnishing.wallpaperframework;

import android.app.Application;

/**
 * Context class for the wallpaper application.
 */
public class WallpaperApplicationContext extends Application {

	private BitmapManager mBitmapManager = null;

	/**
	 * Get the resource bitmap manager for the wallpaper.
	 * 
	 * @return The bitmap manager
	 */
	public BitmapManager getBitmapManager() {
		if(mBitmapManager == null) {
			mBitmapManager = new BitmapManager(this, 0.5);
		}
		return mBitmapManager;
	}
}
