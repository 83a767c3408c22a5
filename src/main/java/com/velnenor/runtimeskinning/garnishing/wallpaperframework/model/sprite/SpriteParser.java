/*
 * Reads one sprite element of a scene XML into a Sprite: resource ids for a texture, a texture
 * animation and a path, plus a position and z scaled by the scene parser's density. The animation
 * and path are parsed from their own resources while the element is read, and the element must
 * give a src or a textureAnimation that parses to non-null. After the shared component attributes
 * are applied, position and z are set, and the parser is moved past the element, which must be
 * empty.
 */
package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.sprite;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.Component;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.ComponentParser;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.Path;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.SceneParser;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.TextureAnimation;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A parser class implementation for {@link Sprite} components
 */
public class SpriteParser extends ComponentParser {

    /**
     * The name used in scene xml files to signify a sprite component
     */
    public static final String TAG_NAME = "sprite";

    /**
     * Default constructor
     * @param parser the parser to add this parser to
     */
    public SpriteParser(SceneParser parser) {
        super(parser);
    }

    @Override
    public Component parse(XmlResourceParser xpp) throws XmlPullParserException, IOException {
        // Precondition: the parser stands on the sprite's start tag; require throws otherwise.
        xpp.require(XmlPullParser.START_TAG, null, TAG_NAME);

        // Get density and context
        float density = getSceneParser().getDensity();
        Context context = getSceneParser().getContext();

        // Get sprite attributes
        int src = xpp.getAttributeResourceValue(null, "src", 0);
        // A missing attribute gives the default 0, and 0 means "none" for all three ids below.
        int animationResId = xpp.getAttributeResourceValue(null, "textureAnimation", 0);
        int pathResId = xpp.getAttributeResourceValue(null, "path", 0);
        // Attributes are in density-independent units: x 10 at density 2 becomes 20 pixels, and z
        // is scaled the same way, so the parallax shift it causes is in pixels too.
        float x = SceneParser.getFloatAttribute(xpp, "x", 0.0f) * density;
        float y = SceneParser.getFloatAttribute(xpp, "y", 0.0f) * density;
        float z = SceneParser.getFloatAttribute(xpp, "z", 0.0f) * density;

        TextureAnimation animation = animationResId == 0 ? null
                : TextureAnimation.parse(context, animationResId);
        // Checked after the animation is parsed, so a textureAnimation that parses to null is only
        // refused when src is also missing.
        if (src == 0 && animation == null) { // 0 indicates not found or null
            throw new XmlPullParserException("src or a valid textureAnimation attribute must be "
                    + "provided in " + TAG_NAME + " tag.");
        }
        Path path = pathResId == 0 ? null : Path.parse(context, pathResId, density);

        // Create component
        Sprite component = new Sprite(src, animation, path);
        // Parse component attributes
        parseComponentAttributes(xpp, component);
        // Set after parseComponentAttributes, so these values are the ones the sprite keeps.
        component.setPosition(x, y);
        component.setZ(z);

        // Go to the next tag
        xpp.next();

        // The very next event must be the end tag, so a sprite element with any content makes
        // require throw.
        xpp.require(XmlPullParser.END_TAG, null, TAG_NAME);

        return component;
    }

    /**
     * Sprites need no work before or after the whole scene is parsed.
     */
    @Override
    public void preParse(SceneParser parser) throws XmlPullParserException {
    }

    @Override
    public void postParse(SceneParser parser) throws XmlPullParserException {
    }
}
