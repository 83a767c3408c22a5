package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model;

import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Base class for component parsers.
 */
public abstract class ComponentParser {
    private final SceneParser mSceneParser;

    /**
     * Constructs a ComponentParser.
     *
     * @param sceneParser A reference to the SceneParser which owns this ComponentParser.
     */
    public ComponentParser(SceneParser sceneParser) {
        mSceneParser = sceneParser;
    }

    /**
     * Called just before parsing the scene (components) begins. Used for pre-loading of resources.
     *
     * @param sceneParser A reference to the SceneParser which owns this ComponentParser.
     * @throws XmlPullParserException If the parsing should be aborted.
     */
    public abstract void preParse(SceneParser sceneParser) throws XmlPullParserException;

    /**
     * Called just after parsing the scene (components) has finished. Used for cleaning up after
     * parsing.
     *
     * @param sceneParser A reference to the SceneParser which owns this ComponentParser.
     * @throws XmlPullParserException If the parsing should be aborted.
     */
    public abstract void postParse(SceneParser sceneParser) throws XmlPullParserException;

    /**
     * Parses the current component into a Component object.
     *
     * @param parser The XML parser.
     * @return A Component object corresponding to the current XML tag, or null if the object
     *         should be discarded.
     * @throws XmlPullParserException If the parsing should be aborted.
     */
    public abstract Component parse(XmlResourceParser parser) throws XmlPullParserException,
            IOException;

    /**
     * Reads Component specific attributes and applies them to the supplied component. These
     * attributes include the id, enabled, etc. attributes that are common to all components.
     *
     * @param parser The XML parser.
     * @param c The Component object which attributes are parsed to.
     */
    protected void parseComponentAttributes(XmlResourceParser parser, Component c) {
        final String id = parser.getAttributeValue(null, "id");
        final boolean enabled = parser.getAttributeBooleanValue(null, "enabled", true);

        c.setId(id);
        c.setEnabled(enabled);
    }

    /**
     * A reference to the SceneParser which owns this ComponentParser.
     */
    public SceneParser getSceneParser() {
        return mSceneParser;
    }
}
