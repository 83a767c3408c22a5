package com.velnenor.runtimeskinning.garnishing.wallpaperframework;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Answers isPreview() as the host does for an engine that it has attached; an engine that
 * Robolectric creates is never attached.
 */
@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {
    static boolean sPreview = false;

    @Implementation
    protected boolean isPreview() {
        return sPreview;
    }
}
