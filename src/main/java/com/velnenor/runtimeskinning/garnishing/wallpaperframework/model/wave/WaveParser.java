/*
 * Reads one wave element from a scene XML resource and turns it into a configured Wave component.
 * parse must be called with the parser on the wave start tag. It reads the attributes, scales the
 * position by the scene parser's density and rejects bad values before it builds anything. It then
 * builds the Wave, applies the shared component attributes and the wave settings, and checks that
 * the next event closes the same tag. preParse and postParse do nothing.
 */
package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.wave;

import android.content.res.XmlResourceParser;

import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.Component;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.ComponentParser;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.SceneParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An parser class implementation for {@link com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.wave.Wave} components
 */
public class WaveParser extends ComponentParser {

    /**
     * The name used in scene xml files to signify a wave component
     */
    public static final String TAG_NAME = "wave";
    private static final String TAG = WaveParser.class.getSimpleName();
    private static final boolean LOCAL_LOG = false;

    /**
     * Default constructor
     * @param parser the parser to add this parser to
     */
    public WaveParser(SceneParser parser) {
        super(parser);
    }

    @Override
    public Component parse(XmlResourceParser xpp) throws XmlPullParserException, IOException {
        xpp.require(XmlPullParser.START_TAG, null, TAG_NAME);

        // Get density
        float density = getSceneParser().getDensity();

        // Get scene attributes
        int src = xpp.getAttributeResourceValue(null, "src", 0);
        // Only x, y and z are multiplied by density; the amplitudes and frequencies below are
        // passed unscaled. For example, x="10" at density 2.0 becomes 20.
        float x = SceneParser.getFloatAttribute(xpp, "x", 0.0f) * density;
        float y = SceneParser.getFloatAttribute(xpp, "y", 0.0f) * density;
        float z = SceneParser.getFloatAttribute(xpp, "z", 0.0f) * density;
        float aX = SceneParser.getFloatAttribute(xpp, "amplitudeX", 0.0f);
        float aY = SceneParser.getFloatAttribute(xpp, "amplitudeY", 0.0f);
        float fX = SceneParser.getFloatAttribute(xpp, "frequencyX", 0.0f);
        float fY = SceneParser.getFloatAttribute(xpp, "frequencyY", 0.0f);
        // A missing period defaults to 1000 ms per axis.
        int pX = xpp.getAttributeIntValue(null, "periodX", 1000);
        int pY = xpp.getAttributeIntValue(null, "periodY", 1000);
        // Each grid axis defaults to 10 lines, which makes 9 by 9 cells.
        int cY = xpp.getAttributeIntValue(null, "gridY", 10);
        int cX = xpp.getAttributeIntValue(null, "gridX", 10);

        if (src == 0) { // 0 indicates not found or null
            throw new XmlPullParserException("src attribute must be provided in "
                    + TAG_NAME + " tag and cannot be null.");
        }
        // Wave.render takes the time modulo each period, so a zero period would throw
        // ArithmeticException.
        if (pX <= 0 || pY <= 0) {
            throw new XmlPullParserException("periodX and periodY must both be positive integers.");
        }
        // A grid axis with fewer than 2 lines has no strips, so there would be no cells to draw.
        if (cX <= 1 || cY <= 1) {
            throw new XmlPullParserException("gridX and gridY must both be at least 2.");
        }
        // Create component
        Wave component = new Wave(cX, cY);
        // Parse component attributes
        parseComponentAttributes(xpp, component);

        // Set wave attributes
        component.setResId(src);
        component.setPosition(x, y);
        component.setZ(z);
        component.setAmplitude(aX, aY);
        component.setFrequency(fX, fY);
        component.setPeriod(pX, pY);

        // Go to the next tag
        xpp.next();

        // One next() call has to reach the end tag, so the element cannot contain children or any
        // text, whitespace included.
        xpp.require(XmlPullParser.END_TAG, null, TAG_NAME);

        return component;
    }

    @Override
    public void preParse(SceneParser parser) throws XmlPullParserException {
    }

    @Override
    public void postParse(SceneParser parser) throws XmlPullParserException {
    }
}
