package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.ParticleParser;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.sprite.SpriteParser;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.wave.WaveParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a scene description XML document into a {@link Scene} object.
 */
public class SceneParser {
    private static final String TAG = SceneParser.class.getSimpleName();

    private static final boolean LOCAL_LOG = false;

    private final Map<String, ComponentParser> mComponentParsers;
    private final Context mContext;
    private final float mDensity;
    private Scene mScene;

    /**
     * Constructs a SceneParser.
     */
    public SceneParser(Context context, float density) {
        mComponentParsers = new HashMap<String, ComponentParser>();

        this.mContext = context;
        this.mDensity = density;

        // Register component parsers.
        mComponentParsers.put("sprite", new SpriteParser(this));
        mComponentParsers.put("wave", new WaveParser(this));
        mComponentParsers.put("particles", new ParticleParser(this));
    }

    /**
     * Gets the <code>Context</code>.
     * @return The <code>Context</code>.
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Gets the screen density.
     * @return The screen density.
     */
    public float getDensity() {
        return mDensity;
    }

    /**
     * Gets the scene being parsed, or the last one parsed.
     * @return The <code>Scene</code>.
     */
    public Scene getScene() {
        return mScene;
    }

    /**
     * Gets the parser registered for a component tag.
     * @param tagName The component tag, e.g. "particles".
     * @return The <code>ComponentParser</code>, or null if none is registered.
     */
    public ComponentParser getComponentParser(String tagName) {
        return mComponentParsers.get(tagName);
    }

    /**
     * Parses an XML resource into a Scene object.
     *
     * @param resId The XML resource ID which represents the scene.
     * @return The parsed Scene object.
     * @throws RuntimeException If the parsing failed.
     */
    public Scene parseScene(int resId) {
        XmlResourceParser parser = mContext.getResources().getXml(resId);

        try {
            parser.next(); // Proceed to the first XML tag.
            parser.next();

            return parseScene(parser);

        } catch (XmlPullParserException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            parser.close();
        }
    }

    /**
     * Parses the current scene into a Scene object.
     *
     * @param parser An XmlResourceParser which is pointing at the current scene.
     * @return The Scene object.
     * @throws XmlPullParserException
     * @throws IOException
     */
    private Scene parseScene(XmlResourceParser parser)
            throws XmlPullParserException, IOException {
        // Make sure the current tag is scene.
        parser.require(XmlResourceParser.START_TAG, null, "scene");

        float width  = getFloatAttribute(parser, "width", 0.0f) * mDensity;
        float height = getFloatAttribute(parser, "height", 0.0f) * mDensity;
        if (width <= 0 || height <= 0) {
            throw new XmlPullParserException("width and height must be provided and have positive " +
                    "values.");
        }
        int backgroundColor = parser.getAttributeIntValue(null, "backgroundColor", 0xFF000000);

        Scene s = new Scene(width, height, backgroundColor);
        mScene = s;

        // Pre-parsing step.
        for (ComponentParser cp : mComponentParsers.values()) {
            cp.preParse(this);
        }

        // Parse scene.
        while (parser.next() != XmlResourceParser.END_TAG) {
            if (parser.getEventType() == XmlResourceParser.START_TAG) {
                final String compName = parser.getName();
                final ComponentParser compParser = mComponentParsers.get(compName);
                if (compParser != null) {
                    final Component comp = compParser.parse(parser);
                    if (comp != null) {
                        s.addComponent(comp);
                    }
                }
                else {
                    throw new XmlPullParserException("Unknown component type " + compName);
                }
            }
        }

        // Post-parsing step.
        for (ComponentParser cp : mComponentParsers.values()) {
            cp.postParse(this);
        }

        return s;
    }

    /**
     * Reads an attribute and converts it to a float value. Integer values are accepted as well
     * as float values.
     *
     * @param parser The XML parser.
     * @param attr The attribute name to read.
     * @param defaultValue The value to return if the attribute is not found or not convertible to a
     *        float.
     * @return The attribute converted to a float.
     */
    public static float getFloatAttribute(
            XmlResourceParser parser, String attr, float defaultValue) {
        final int valueI = parser.getAttributeIntValue(null, attr, 0);
        if (valueI == parser.getAttributeIntValue(null, attr, 1)) {
            defaultValue = valueI; // Ok, this really looks like an int, so convert it to float.
        } else {
            // Float might throw exceptions. Guard with try-catch-block.
            try {
                defaultValue = parser.getAttributeFloatValue(null, attr, defaultValue);
            } catch (RuntimeException e) {}
        }
        return defaultValue;
    }
}
