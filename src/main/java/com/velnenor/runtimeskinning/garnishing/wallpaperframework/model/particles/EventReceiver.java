package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles;

/**
 * Interface to be implemented by classes supposed to receive particle events.
 */
public interface EventReceiver {

    /**
     * Event type undefined.
     */
    int UNDEFINED = 0;

    /**
     * Single-finger pointer down.
     */
    int TOUCH_DOWN = 1;

    /**
     * Single-finger pointer up.
     */
    int TOUCH_UP = 2;

    /**
     * Single-finger pointer move.
     */
    int TOUCH_MOVE = 3;

    /**
     * Tap detected (single pointer).
     */
    int TAP = 4;

    /**
     * Secondary tap detected (e.g. tap with two fingers).
     */
    int SECONDARY_TAP = 5;

    /**
     * Drop detected.
     */
    int DROP = 6;

    /**
     * Pointer offset event, e.g. from scrolling.
     */
    int OFFSET = 7;

    /**
     * Event handler interface for {@link EventReceiver}.
     * 
     * @param eventType One of the pre-defined event type constants in {@link EventReceiver}.
     * @param x The pointer x coordinate, if applicable.
     * @param y The pointer y coordinate, if applicable.
     * @param speed The pointer speed, e.g. between triggers.
     * @param direction The pointer direction in radians, e.g. between triggers.
     */
    void onEvent(int eventType, float x, float y, float speed, float direction);
}
