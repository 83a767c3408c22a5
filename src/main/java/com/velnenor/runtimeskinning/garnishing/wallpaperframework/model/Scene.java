package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model;

import com.velnenor.runtimeskinning.garnishing.wallpaperframework.Utils;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.EventReceiver;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.rendering.WallpaperRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contains scene specific information and all graphical objects the scene consists of.
 */
public class Scene extends Component {
    private final float mWidth;
    private final float mHeight;
    private final float[] mBackgroundColor;
    private final ArrayList<Component> mComponents;
    private final Map<Integer, List<EventReceiver>> mEventReceivers =
            new HashMap<Integer, List<EventReceiver>>();

    private long mLastUpdate = 0;
    private float mDeltaTime = 0.016f;

    /**
     * Constructs a scene with the specified dimensions and background color. The scene is
     * initially empty.
     */
    public Scene(float width, float height, int backgroundColor) {
        mWidth = width;
        mHeight = height;

        mBackgroundColor = Utils.colorIntToFloats(backgroundColor);
        mComponents = new ArrayList<Component>();
    }

    /**
     * Called when the context has been changed. Re-initializes OpenGL states.
     *
     * @param renderer The WallpaperRenderer object that initiated the draw call.
     */
    @Override
    public void contextChanged(WallpaperRenderer renderer) {
        // Re-initialize all child components.
        for (Component c : mComponents) {
            c.contextChanged(renderer);
        }
    }

    /**
     * Draws this object onto the scene.
     *
     * @param renderer The WallpaperRenderer object that initiated the draw call.
     * @param scene The context Scene that represents this object.
     * @param mvpMatrix The model-view-projection matrix that should be applied when drawing.
     */
    @Override
    public void render(WallpaperRenderer renderer, Scene scene, float[] mvpMatrix) {
        int count;

        // Update delta time.
        mDeltaTime = (float)(System.currentTimeMillis()-mLastUpdate)/1000;
        // Clamp delta time to the range 0 to 33ms.
        if (mDeltaTime > 0.033f) {
            mDeltaTime = 0.033f;
        }
        else if (mDeltaTime < 0) {
            mDeltaTime = 0f;
        }
        mLastUpdate = System.currentTimeMillis();

        // Render all components in insertion order.
        count = mComponents.size();
        for (int i=0; i<count; ++i) {
            mComponents.get(i).render(renderer, this, mvpMatrix);
        }

    }

    /**
     * Retrieves the texture resource IDs used by this object and adds them to the supplied set.
     *
     * @param resIds A set to which the texture resource Ids should be added.
     */
    @Override
    public void getUsedBitmaps(Set<Integer> resIds) {
        // Grab textures from all components.
        for (Component c : mComponents) {
            c.getUsedBitmaps(resIds);
        }
    }

    /**
     * Retrieves the texture resource IDs used by this object.
     *
     * @return A Set of texture resource IDs used by this object.
     */
    public Set<Integer> getUsedBitmaps() {
        // Grab textures from all components, discarding 0 (serves as a placeholder when no
        // bitmap has been set in components).
        final Set<Integer> result = new HashSet<Integer>();
        getUsedBitmaps(result);
        result.remove(0);

        return result;
    }

    /**
     * Gets the scene width.
     */
    public float getWidth() {
        return mWidth;
    }

    /**
     * Gets the scene height.
     */
    public float getHeight() {
        return mHeight;
    }

    /**
     * Gets the background color as an array of RGBA values ranging from 0 to 1.
     */
    public float[] getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * Adds a new drawable component to the scene.
     */
    public void addComponent(Component component) {
        mComponents.add(component);
    }

    /**
     * Removes a drawable component from the scene.
     */
    public void removeComponent(Component component) {
        mComponents.remove(component);
    }

    /**
     * Finds a component based on the specified id.
     *
     * @param id The id of the Component.
     * @return Returns the Component specified by the id, or null if no Component could be found.
     */
    public Component findComponentById(String id) {
        if (id != null) {
            for (Component c : mComponents) {
                if (id.equals(c.getId())) {
                    return c;
                }
            }
        }

        return null;
    }

    /**
     * Adds a receiver of the events of a type.
     *
     * @param eventType One of the event type constants in {@link EventReceiver}.
     * @param receiver The receiver.
     */
    public void addEventReceiver(int eventType, EventReceiver receiver) {
        List<EventReceiver> receivers = mEventReceivers.get(eventType);
        if (receivers == null) {
            receivers = new ArrayList<EventReceiver>();
            mEventReceivers.put(eventType, receivers);
        }
        receivers.add(receiver);
    }

    /**
     * Delivers an event to the receivers of its type.
     *
     * @see EventReceiver#onEvent(int, float, float, float, float)
     */
    public void dispatchEvent(int eventType, float x, float y, float speed, float direction) {
        List<EventReceiver> receivers = mEventReceivers.get(eventType);
        if (receivers != null) {
            for (EventReceiver receiver : receivers) {
                receiver.onEvent(eventType, x, y, speed, direction);
            }
        }
    }

    /**
     * Gets the delta time between this and the previous frame.
     *
     * @return The delta time in seconds, not milliseconds.
     * @see #render(WallpaperRenderer, Scene, float[])
     */
    public float getDeltaTime() {
        return mDeltaTime;
    }
}
