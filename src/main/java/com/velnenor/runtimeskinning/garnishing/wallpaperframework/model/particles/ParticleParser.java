/*
 * Builds particle effects from the particles element of a compiled XML scene resource, as the
 * ComponentParser for that tag inside a SceneParser run. The parser must get preParse first, which
 * stores the screen density and Context, then parse once per particles element, then postParse
 * once at the end. Each parse walks the element's children: emitter tags become ParticleEmitter
 * objects configured from attributes and nested property tags, while gravity, friction, attractor
 * and killer tags become actions, and other tags are skipped. Any emitter or action with an id is
 * stored in a shared map so that onBirth and onDeath references, queued during parsing, can be
 * resolved in postParse even when the referenced id appears later. Trigger attributes register the
 * modifiers with the scene's event receivers and record whether touch or offset events are needed.
 */
package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.Log;

import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.Component;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.ComponentParser;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.SceneParser;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.distributions.CircleDistribution;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.distributions.ParticleDistribution;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.distributions.PointDistribution;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.distributions.RectangleDistribution;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modifiers.AttractAction;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modifiers.FrictionAction;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modifiers.GravityAction;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modifiers.KillAction;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modifiers.Modifier;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modifiers.ModifierFactory;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modifiers.ParticleEmitter;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modifiers.RectangularKillAction;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modules.ConstantModuleFactory;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modules.CurveModuleFactory;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modules.LinearModuleFactory;
import com.velnenor.runtimeskinning.garnishing.wallpaperframework.model.particles.modules.ModuleFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads particle system definitions from a resource.
 *
 */
public class ParticleParser extends ComponentParser {

    /*
     * Tag and attribute names
     */
    public static final String TAG_NAME = "particles";
    /**
     * An attribute whose value is exactly this string is marked as overridden instead of being
     * read as a number; attrIsOverridden does the comparison and the action readers then store 0.0
     * as a placeholder.
     */
    private static final String OVERRIDE_STRING = "inherit";
    private static final String ATTR_X = "x";
    private static final String ATTR_Y = "y";
    private static final String ATTR_DIRECTION = "direction";
    private static final String ATTR_SPEED = "speed";
    private static final String ATTR_RADIUS = "radius";
    private static final String ATTR_ACCELERATION = "acceleration";
    private static final String ATTR_VALUE = "value";
    private static final String ATTR_VALUE2 = "value2";
    private static final String ATTR_RANDOM = "random";
    private static final String ATTR_END_VALUE = "endValue";
    private static final String ATTR_END_VALUE2 = "endValue2";
    private static final String ATTR_END_RANDOM = "endRandom";
    private static final String ATTR_CURVE = "curve";

    /*
     * Conversion constants
     */
    private static final float TO_RADIANS = 0.017453292519943295769236907684886f;

    /**
     * Log tag used by readTriggers when it logs the triggers string.
     */
    private static final String TAG = ParticleParser.class.getSimpleName();
    private static final boolean LOCAL_LOG = false;

    /**
     * Deferred step queued while parsing and run in postParse, so that it can look up ids that
     * were declared after the tag that refers to them.
     */
    private interface PostProcess {
        public abstract void run() throws XmlPullParserException;
    }

    /** Parsed modifiers to be referenced by emitters. */
    public Map<String, Modifier> mModifiers = new HashMap<String, Modifier>();
    /** Post-parsing modifications to particle effect, such as sub-modifier references. */
    public List<PostProcess> mPostProcessing = new ArrayList<PostProcess>();

    // Internal dependencies
    private boolean mUsesTouch = false;
    /**
     * Set by parseTrigger when any modifier uses the offset trigger; read through getUsesOffset
     * after parsing.
     */
    private boolean mUsesOffset = false;
    /**
     * Density from the SceneParser, stored by preParse; every length attribute is multiplied by
     * it, so while it is still 0.0 every parsed position and size comes out as zero.
     */
    private float mDensity = 0.0f;
    /**
     * Context stored by preParse and used only by loadCurve to get Resources; a curve read before
     * preParse runs would dereference null.
     */
    private Context mContext = null;

    /**
     * Sets the scene parser to which the particle parser belongs.
     */
    public ParticleParser(SceneParser sceneParser) {
        // The SceneParser passed here is the one later returned by getSceneParser and used to
        // register trigger receivers.
        super(sceneParser);
    }

    @Override
    public Component parse(XmlResourceParser parser) throws XmlPullParserException,
            IOException {
        // The parser must be positioned on the particles start tag; readEffect leaves it on the
        // matching end tag.
        return readEffect(parser);
    }

    @Override
    public void preParse(SceneParser sceneParser) throws XmlPullParserException {
        // Must run before parse, because readEffect and its helpers scale by mDensity and
        // loadCurve uses mContext.
        mDensity = sceneParser.getDensity();
        mContext = sceneParser.getContext();
    }

    @Override
    public void postParse(SceneParser sceneParser) throws XmlPullParserException {
        // Invoke all the post-processing steps, such as assigning sub-modifiers to emitters.
        for (PostProcess process : mPostProcessing) {
            // Steps run in the order they were queued; the first unresolved onBirth or onDeath id
            // throws and the remaining steps are not run.
            process.run();
        }
    }

    /**
     * True once any parsed trigger was offset; it is false until parse has seen such a trigger.
     */
    public boolean getUsesOffset() {
        return mUsesOffset;
    }

    /**
     * True once any touchDown, touchUp or touchMove trigger was parsed; tap, secondaryTap and drop
     * do not set it.
     */
    public boolean getUsesTouch() {
        return mUsesTouch;
    }

    private ParticleEffect readEffect(XmlResourceParser parser)
            throws XmlPullParserException, IOException {
        // Elements must come in correct order.
        parser.require(XmlPullParser.START_TAG, null, TAG_NAME);

        // Read maximum particle count attribute.
        int maxParticleCount = parser.getAttributeIntValue(null, "maxParticles", 100);
        // An absent maxParticles attribute gives 100, so only an explicit zero or negative value
        // reaches this throw.
        if (maxParticleCount <= 0) {
            throw new XmlPullParserException("maxParticles has to be larger than zero.");
        }

        // Read immediate attributes.
        float z = readFloat(parser, "z", 0.0f) * mDensity;
        // A resource id of 0 means no texture attribute was given.
        int textureResId = parser.getAttributeResourceValue(null, "texture", 0);

        // Create the effect.
        ParticleEffect effect = new ParticleEffect(maxParticleCount, textureResId);
        // Shared component attributes are parsed before z is set on the effect, so the z read here
        // is applied after them.
        parseComponentAttributes(parser, effect);
        effect.setZ(z);

        // Read emitters and actions.
        SceneParser sceneParser = getSceneParser();
        // Each child reader returns with the parser on its own end tag, so the next call here
        // moves past it; the loop stops only at the particles end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            // Emitters are checked first; any other tag is offered to readAction, and tags it does
            // not recognise are skipped together with their subtree.
            if (parser.getName().equals("emitter")) {
                readEmitter(sceneParser, parser, effect);
            } else {
                if (!readAction(sceneParser, parser, effect)) {
                    skip(parser);
                }
            }
        }

        // Did not encounter the correct close tag.
        parser.require(XmlPullParser.END_TAG, null, TAG_NAME);
        // Effect is returned after its emitters and actions have been attached, though
        // sub-modifier references are resolved only later in postParse.
        return effect;
    }

    private void readEmitter(SceneParser sceneParser,
            XmlResourceParser parser, ParticleEffect effect)
            throws XmlPullParserException, IOException {
        // Elements must come in correct order.
        parser.require(XmlPullParser.START_TAG, null, "emitter");

        // Create the emitter.
        ParticleEmitter emitter = new ParticleEmitter(effect);

        // Associate reference ID with emitter.
        final String idAttr = parser.getAttributeValue(null, "id");
        // A later tag with the same id replaces this entry, and postParse resolves references
        // against whatever is in the map at that time.
        if (idAttr != null) {
            mModifiers.put(idAttr, emitter);
        }

        // Read immediate properties.
        emitter.setLife(readFloat(parser, "life", Float.POSITIVE_INFINITY));
        // Each flag is true only when its attribute equals the override string; the flags are
        // passed in the order x, y, speed, direction.
        emitter.setOverrides(attrIsOverridden(parser, ATTR_X), attrIsOverridden(parser, ATTR_Y),
                attrIsOverridden(parser, ATTR_SPEED), attrIsOverridden(parser, ATTR_DIRECTION));

        // Positions default to 0 and are scaled by density, so x="10" at density 2.0 places the
        // emitter at 20.
        emitter.setPosition(
                readFloat(parser, ATTR_X, 0.0f) * mDensity,
                readFloat(parser, ATTR_Y, 0.0f) * mDensity);

        // Set emitter shape.
        emitter.setDistribution(readEmitterShape(parser));

        // Set emitter to lock particle angles to travel direction. Default is false.
        emitter.setLockAngleToDirection(
                parser.getAttributeBooleanValue(null, "lockAngleToDirection", false));

        // Set spawn rate.
        final float spawnRate = readFloat(parser, "spawnRate", 0.0f);
        // spawnRate defaults to 0.0, so leaving it out fails this check the same way as an
        // explicit zero or negative value.
        if (spawnRate <= 0.0f) {
            throw new XmlPullParserException("Spawn rate must be provided and has to be positive.");
        }
        emitter.setSpawnRate(spawnRate);

        // Set spawn type.
        final String spawnType = parser.getAttributeValue(null, "spawnType");
        // A missing spawnType means random; any value other than the four listed names throws.
        if (spawnType == null || spawnType.equals("random")) {
            emitter.setSpawnType(ParticleEmitter.SPAWN_TYPE_RANDOM);
        } else if (spawnType.equals("blast")) {
            emitter.setSpawnType(ParticleEmitter.SPAWN_TYPE_BLAST);
        } else if (spawnType.equals("stream")) {
            emitter.setSpawnType(ParticleEmitter.SPAWN_TYPE_STREAM);
        } else if (spawnType.equals("distance")) {
            emitter.setSpawnType(ParticleEmitter.SPAWN_TYPE_DISTANCE);
            // Only the distance spawn type reads spawnDistance, with the variant of readFloat that
            // throws when the attribute is absent.
            emitter.setSpawnDistance(readFloat(parser, "spawnDistance") * mDensity);
        } else {
            throw new XmlPullParserException(spawnType + " is not a valid spawn type.");
        }

        // Process modifiers.
        if (parser.getAttributeBooleanValue(null, "enabled", !readTriggers(sceneParser,
                parser, emitter))) {
            // readTriggers always runs here, since it is evaluated as the default argument, so
            // triggers are registered even when enabled is given. With triggers and no enabled
            // attribute the default is false and the emitter is not added to the effect now; with
            // no triggers it defaults to true.
            emitter.addToEffect();
        }

        // Process other attributes.
        final String onBirth = parser.getAttributeValue(null, "onBirth");
        if (onBirth != null) {
            // The id lookup is deferred to postParse so the referenced modifier may be declared
            // after this emitter, even in another particles element handled by this parser.
            mPostProcessing.add(new PostProcess() {
                @Override
                public void run() throws XmlPullParserException {
                    Modifier subModifier = mModifiers.get(onBirth);
                    if (subModifier == null) {
                        throw new XmlPullParserException(onBirth + " has not been declared.");
                    }
                    emitter.setSubModifierOnBirth(subModifier);
                }
            });
        }
        // Resolved in postParse like onBirth; an id missing from the map at that time throws.
        final String onDeath = parser.getAttributeValue(null, "onDeath");
        if (onDeath != null) {
            mPostProcessing.add(new PostProcess() {
                @Override
                public void run() throws XmlPullParserException {
                    Modifier subModifier = mModifiers.get(onDeath);
                    if (subModifier == null) {
                        throw new XmlPullParserException(onDeath + " has not been declared.");
                    }
                    emitter.setSubModifierOnDeath(subModifier);
                }
            });
        }

        // Read properties.
        while (parser.next() != XmlPullParser.END_TAG) {
            // Non-start events such as text are ignored, so only nested property tags are handled.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String tagName = parser.getName();
            if (tagName.equals("speed")) {
                ModuleFactory factory = readModuleFactory(parser, mDensity);
                // Speed is scaled by density and must not use endValue, since only constant
                // factories are accepted for it.
                if (!factory.createsConstants()) {
                    throw new XmlPullParserException(
                            "Speed cannot be animated throughout the lifetime of a particle.");
                }
                emitter.setSpeedFactory(factory);
            } else if (tagName.equals("direction")) {
                // Direction is read in degrees and converted to radians, and like speed it must be
                // constant over a particle's life.
                ModuleFactory factory = readModuleFactory(parser, TO_RADIANS);
                if (!factory.createsConstants()) {
                    throw new XmlPullParserException("Direction cannot be animated throughout "
                            + "the lifetime of a particle.");
                }
                emitter.setDirectionFactory(factory);
            } else if (tagName.equals("life")) {
                // Life uses a factor of 1.0, so values are kept as written, and it must be
                // constant.
                ModuleFactory factory = readModuleFactory(parser, 1.0f);
                if (!factory.createsConstants()) {
                    throw new XmlPullParserException(
                            "Life cannot be animated throughout the lifetime of a particle.");
                }
                emitter.setLifeFactory(factory);
            } else if (tagName.equals("angle")) {
                // Angle, angular velocity and scale may change over a particle's life, so no
                // constant check is made for them.
                ModuleFactory factory = readModuleFactory(parser, TO_RADIANS);
                emitter.setAngleFactory(factory);
            } else if (tagName.equals("angularVelocity")) {
                ModuleFactory factory = readModuleFactory(parser, TO_RADIANS);
                emitter.setAngularVelocityFactory(factory);
            } else if (tagName.equals("scale")) {
                ModuleFactory factory = readModuleFactory(parser, 1.0f);
                emitter.setScaleFactory(factory);
            } else if (tagName.equals("color")) {
                // Color yields four factories, one per channel, from readColorModuleFactory.
                emitter.setColorFactory(readColorModuleFactory(parser));
            } else if (tagName.equals("texture")) {
                // Texture settings go to the emitter; the effect is passed along but
                // readEmitterTexture does not use it.
                readEmitterTexture(parser, effect, emitter);
            } else {
                // Any unknown child tag throws instead of being skipped, unlike unknown children
                // of the particles element.
                throw new XmlPullParserException(
                        parser.getName() + " is not a valid property for an emitter.");
            }
        }

        // Did not encounter the correct close tag.
        parser.require(XmlPullParser.END_TAG, null, "emitter");
    }

    /**
     * Builds the spawn shape from the shape attribute, defaulting to a point when it is absent.
     */
    private ParticleDistribution readEmitterShape(XmlResourceParser parser)
            throws XmlPullParserException, IOException {
        ParticleDistribution distribution;
        final String shapeStr = parser.getAttributeValue(null, "shape");
        if (shapeStr == null || shapeStr.equals("point")) {
            distribution = new PointDistribution();
        } else if (shapeStr.equals("circle")) {
            // NaN stays NaN after scaling by density, so a missing shapeRadius is still detected
            // after the multiplication.
            final float radius = readFloat(parser, "shapeRadius", Float.NaN) * mDensity;
            if (Float.isNaN(radius)) {
                throw new XmlPullParserException(
                        "Emitter shape circle requires the shapeRadius attribute to be defined.");
            }
            distribution = new CircleDistribution(radius);
        } else if (shapeStr.equals("rectangle")) {
            // Both sides are required; shapeWidth="40" and shapeHeight="20" at density 1.5 give a
            // 60 by 30 rectangle.
            final float width = readFloat(parser, "shapeWidth", Float.NaN) * mDensity;
            final float height = readFloat(parser, "shapeHeight", Float.NaN) * mDensity;
            if (Float.isNaN(width) || Float.isNaN(height)) {
                throw new XmlPullParserException("Emitter shape circle requires "
                        + "the shapeWidth and shapeHeight attributes to be defined.");
            }
            distribution = new RectangleDistribution(width, height);
        } else {
            throw new XmlPullParserException(shapeStr + " is not a valid emitter shape.");
        }
        return distribution;
    }

    /**
     * Reads a texture tag that must have no children, since a single next() has to land on its end
     * tag.
     */
    private void readEmitterTexture(XmlResourceParser parser,
            ParticleEffect effect, ParticleEmitter emitter)
            throws XmlPullParserException, IOException {
        // Elements must come in correct order.
        parser.require(XmlPullParser.START_TAG, null, "texture");

        // Read and set frame index to time factory.
        final int curveResId = parser.getAttributeResourceValue(null, "curve", 0);
        // Without a curve resource the frame factory is linear over 0.0 to 1.0; with one, the same
        // range is shaped by the loaded curve.
        if (curveResId == 0) {
            emitter.setFrameFactory(LinearModuleFactory.createConstant(0.0f, 1.0f));
        } else {
            float[] curve = loadCurve(curveResId);
            emitter.setFrameFactory(CurveModuleFactory.createConstant(curve, 0.0f, 1.0f));
        }

        // Read texture-related attributes.
        emitter.setTextureRows(parser.getAttributeIntValue(null, "rows", 1));
        // Rows and columns default to 1 each, and randomRow defaults to false.
        emitter.setTextureColumns(parser.getAttributeIntValue(null, "columns", 1));
        emitter.setRandomTextureRow(parser.getAttributeBooleanValue(null, "randomRow", false));

        // Consume the end tag.
        parser.next();

        // Did not encounter the correct close tag.
        parser.require(XmlPullParser.END_TAG, null, "texture");
    }

    /**
     * Attempts to read an action from the current tag in the supplied XML parser.
     *
     * @return true if an action was parsed; otherwise false
     */
    private boolean readAction(SceneParser sceneParser, XmlResourceParser parser,
            ParticleEffect effect) throws XmlPullParserException, IOException {
        // Elements must come in correct order.
        String type = parser.getName();
        // The name is taken from the current tag itself, so this only checks that the parser is on
        // a start tag.
        parser.require(XmlPullParser.START_TAG, null, type);

        // Read attributes common to all modifiers.
        final float life = readFloat(parser, "life", Float.POSITIVE_INFINITY);

        // Read attributes specific to modifier type.
        Modifier modifier = null;
        // Actions recognised here are gravity, friction, attractor and killer.
        if (type == null) {
            throw new XmlPullParserException("Action type must be specified.");
        } else if (type.equals("gravity")) {
            modifier = readGravityAction(parser, effect, life);
        } else if (type.equals("friction")) {
            modifier = readFrictionAction(parser, effect, life);
        } else if (type.equals("attractor")) {
            modifier = readAttractionAction(parser, effect, life);
        } else if (type.equals("killer")) {
            modifier = readKillAction(parser, effect, life);
        } else {
            // Returning false before next() is called leaves the parser on the start tag, so
            // readEffect can skip the whole element.
            return false;
        }

        // Associate reference ID with modifier.
        final String idAttr = parser.getAttributeValue(null, "id");
        // Ids share one map with emitter ids, so an emitter can name an action in onBirth or
        // onDeath.
        if (idAttr != null) {
            mModifiers.put(idAttr, modifier);
        }

        // Process modifiers and other attributes.
        if (parser.getAttributeBooleanValue(null, "enabled", !readTriggers(sceneParser,
                parser, modifier))) {
            // As for emitters, triggers with no explicit enabled keep the action out of the effect
            // until an event creates it through its ModifierFactory.
            modifier.addToEffect();
        }

        // Consume the end tag.
        parser.next();

        // Did not encounter the correct close tag.
        parser.require(XmlPullParser.END_TAG, null, type);

        // A single next() must reach the end tag, so action tags cannot contain child elements.
        return true;
    }

    private Modifier readGravityAction(XmlResourceParser parser, ParticleEffect effect,
            float life) throws XmlPullParserException, IOException {
        // Read required properties.
        final boolean overrideSpeed = attrIsOverridden(parser, ATTR_ACCELERATION);
        // acceleration="inherit" stores 0.0 and sets the speed override flag; otherwise the value
        // is required and scaled by density.
        final float acceleration = overrideSpeed ? 0.0f : readFloat(parser, ATTR_ACCELERATION)
                * mDensity;

        // Read required properties.
        final boolean overrideDirection = attrIsOverridden(parser, ATTR_DIRECTION);
        final float direction = overrideDirection ? 0.0f : readFloat(parser, ATTR_DIRECTION)
                * TO_RADIANS;

        // Create modifier instance.
        GravityAction action = new GravityAction(effect, life, acceleration, direction);
        // Flags follow the order x, y, speed, direction, so gravity only marks acceleration and
        // direction as overridable.
        action.setOverrides(false, false, overrideSpeed, overrideDirection);
        return action;
    }

    private Modifier readFrictionAction(XmlResourceParser parser, ParticleEffect effect,
            float life) throws XmlPullParserException, IOException {
        // Read required properties.
        final float friction = readFloat(parser, "factor");

        // Create modifier instance.
        return new FrictionAction(effect, life, friction);
    }

    private Modifier readAttractionAction(XmlResourceParser parser, ParticleEffect effect,
            float life) throws XmlPullParserException, IOException {
        // Read required properties.
        final boolean overrideX = attrIsOverridden(parser, ATTR_X);
        // x and y may each be inherit; otherwise they are required and scaled, so x="50" at
        // density 2.0 gives 100.
        final float x = overrideX ? 0.0f : readFloat(parser, ATTR_X) * mDensity;
        final boolean overrideY = attrIsOverridden(parser, ATTR_Y);
        final float y = overrideY ? 0.0f : readFloat(parser, ATTR_Y) * mDensity;
        final boolean overrideSpeed = attrIsOverridden(parser, ATTR_ACCELERATION);
        final float acceleration =
                overrideSpeed ? 0.0f : readFloat(parser, ATTR_ACCELERATION) * mDensity;
        // radius cannot be inherited and is always required.
        final float radius = readFloat(parser, ATTR_RADIUS) * mDensity;

        // Create modifier instance.
        AttractAction action = new AttractAction(effect, life, x, y, acceleration, radius);
        // Acceleration is passed in the speed slot of the override flags.
        action.setOverrides(overrideX, overrideY, overrideSpeed, false);
        return action;
    }

    private Modifier readKillAction(XmlResourceParser parser,
            ParticleEffect effect, float life) throws XmlPullParserException, IOException {
        // Read required properties.
        final boolean overrideX = attrIsOverridden(parser, ATTR_X);
        // Kill actions allow x and y to be inherited, but not their radius or size.
        final float x = overrideX ? 0.0f : readFloat(parser, ATTR_X) * mDensity;
        final boolean overrideY = attrIsOverridden(parser, ATTR_Y);
        final float y = overrideY ? 0.0f : readFloat(parser, ATTR_Y) * mDensity;

        // Create action instance.
        final boolean inverted = parser.getAttributeBooleanValue(null, "inverted", false);
        // A missing shape means circle; inverted defaults to false.
        final String killShape = parser.getAttributeValue(null, "shape");
        Modifier action;
        // Circle reads a required radius, while rectangle reads required width and height, all
        // scaled by density.
        if (killShape == null || killShape.equals("circle")) {
            final float radius = readFloat(parser, ATTR_RADIUS) * mDensity;
            action = new KillAction(effect, life, x, y, radius, inverted);
        } else if (killShape.equals("rectangle")) {
            final float width = readFloat(parser, "width") * mDensity;
            final float height = readFloat(parser, "height") * mDensity;
            action = new RectangularKillAction(effect, life, x, y, width, height, inverted);
        } else {
            throw new XmlPullParserException("Invalid shape for kill action.");
        }
        // Overrides are set on whichever kill action was built, with only x and y flags possible.
        action.setOverrides(overrideX, overrideY, false, false);
        return action;
    }

    /**
     * Returns true when a triggers attribute is present, even if it holds no valid names, because
     * any invalid name throws before the return.
     */
    private boolean readTriggers(SceneParser sceneParser,
            XmlResourceParser parser, Modifier modifier) throws XmlPullParserException {
        boolean triggersExist = false;
        final String triggersStr = parser.getAttributeValue(null, "triggers");
        if (triggersStr != null) {
            Log.d(TAG, "Parsing triggers - " + triggersStr);
            final boolean singleInstance =
                    parser.getAttributeBooleanValue(null, "singleInstance", false);
            // Commas and the spaces around them split the list, so "touchDown , tap" gives
            // touchDown and tap.
            final String triggers[] = triggersStr.split("\\s*,\\s*");
            for (final String str : triggers) {
                // Each trigger registers its own ModifierFactory wrapping the same modifier and
                // the same singleInstance flag.
                sceneParser.getScene().addEventReceiver(parseTrigger(str),
                        new ModifierFactory(modifier, singleInstance));
            }
            triggersExist = true;
        }
        return triggersExist;
    }

    /**
     * Reads value, value2, random, endValue, endValue2 and endRandom as a start range and an
     * optional end range, each multiplied by factor. With no end value the factory is constant;
     * otherwise it interpolates linearly, or along a curve when a curve resource is set. The tag
     * must have no children.
     */
    private ModuleFactory readModuleFactory(XmlResourceParser parser, float factor)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, null);

        // NaN marks each missing attribute, so later checks can tell absence apart from a zero.
        float min = readFloat(parser, ATTR_VALUE, Float.NaN);
        float max = readFloat(parser, ATTR_VALUE2, Float.NaN);
        float random = readFloat(parser, ATTR_RANDOM, Float.NaN);
        float targetMin = readFloat(parser, ATTR_END_VALUE, Float.NaN);
        float targetMax = readFloat(parser, ATTR_END_VALUE2, Float.NaN);
        float targetRandom = readFloat(parser, ATTR_END_RANDOM, Float.NaN);

        // Handle randomness and maximum values.
        if (!Float.isNaN(random)) {
            // random and value2 are alternatives for the same bound, so giving both throws.
            if (!Float.isNaN(max)) {
                throw new XmlPullParserException(
                        "The " + parser.getName() + " tag cannot use both random and value2.");
            }
            // random spreads evenly around value: value="10" random="2" gives min 8 and max 12.
            max = min + random;
            min = min - random;
        } else if (Float.isNaN(max)) {
            // Without value2 or random the range collapses to one value.
            max = min;
        }
        // The end range follows the same rules, with endRandom and endValue2 as alternatives.
        if (!Float.isNaN(targetRandom)) {
            if (!Float.isNaN(targetMax)) {
                throw new XmlPullParserException("The " + parser.getName()
                        + " tag cannot use both endRandom and endValue2.");
            }
            targetMax = targetMin + targetRandom;
            targetMin = targetMin - targetRandom;
        } else if (Float.isNaN(targetMax)) {
            targetMax = targetMin;
        }

        // A start value is required.
        if (Float.isNaN(min)) {
            // A missing value leaves min as NaN even after random is applied, so this throw also
            // covers random without value.
            throw new XmlPullParserException("The " + parser.getName()
                    + " tag did not contain the correct attributes to define a module.");
        }

        // Determine type and create the factory.
        ModuleFactory factory;
        // With factor 2.0 and the example above, a tag with no endValue becomes a constant factory
        // ranging from 16 to 24.
        if (Float.isNaN(targetMin)) {
            factory = ConstantModuleFactory.createMinMax(min * factor, max * factor);
        } else {
            // A curve attribute is read only when an end value exists; on a constant tag it is
            // ignored.
            int curveResId = parser.getAttributeResourceValue(null, ATTR_CURVE, 0);
            if (curveResId != 0) {
                // Create a curve-based factory.
                float[] curve = loadCurve(curveResId);
                factory = CurveModuleFactory.createMinMax(curve, min * factor, max * factor,
                        targetMin * factor, targetMax * factor);
            } else {
                // Create a linearly interpolating factory.
                factory = LinearModuleFactory.createMinMax(min * factor, max * factor, targetMin *
                        factor, targetMax * factor);
            }
        }

        // Consume the end tag.
        parser.next();

        // Did not encounter the correct close tag.
        parser.require(XmlPullParser.END_TAG, null, null);

        return factory;
    }

    /**
     * Reads an ARGB color tag as four factories, in red, green, blue, alpha order, each channel
     * scaled from 0 to 255 down to 0.0 to 1.0, so a channel of 255 becomes 1.0 and 128 about
     * 0.502.
     */
    private ModuleFactory[] readColorModuleFactory(XmlResourceParser parser)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "color");

        // Read color attributes.
        int value = parser.getAttributeIntValue(null, "value", 0);
        // value2 and endValue2 default to their first value, so a single color gives a zero-width
        // range.
        int value2 = parser.getAttributeIntValue(null, "value2", value);
        int endValue = parser.getAttributeIntValue(null, "endValue", 0);
        int endValue2 = parser.getAttributeIntValue(null, "endValue2", endValue);
        int curveResId = parser.getAttributeResourceValue(null, ATTR_CURVE, 0);
        // An attribute exists if it reads the same with two different defaults.
        boolean hasValue =
                value == parser.getAttributeIntValue(null, "value", 1);
        // Reading with defaults 0 and 1 tells a missing endValue apart from one that is present; a
        // missing value is found the same way and throws below.
        boolean hasEndValue =
                endValue == parser.getAttributeIntValue(null, "endValue", 1);

        // Handle missing attributes.
        if (!hasValue) {
            throw new XmlPullParserException(
                    "The color tag does not have the required attributes to define a valid color.");
        }

        // Create the factories.
        ModuleFactory factories[];
        // Without endValue each channel is constant between value and value2.
        if (!hasEndValue) {
            factories = new ModuleFactory[4];
            factories[0] = ConstantModuleFactory.createMinMax(
                    Color.red(value) / 255.0f, Color.red(value2) / 255.0f);
            factories[1] = ConstantModuleFactory.createMinMax(
                    Color.green(value) / 255.0f, Color.green(value2) / 255.0f);
            factories[2] = ConstantModuleFactory.createMinMax(
                    Color.blue(value) / 255.0f, Color.blue(value2) / 255.0f);
            factories[3] = ConstantModuleFactory.createMinMax(
                    Color.alpha(value) / 255.0f, Color.alpha(value2) / 255.0f);
        } else {
            factories = new ModuleFactory[4];
            // With endValue present a curve resource shapes the change over life; without one each
            // channel interpolates linearly.
            if (curveResId != 0) {
                // Use curve-based factories.
                float curve[] = loadCurve(curveResId);
                factories[0] = CurveModuleFactory.createMinMax(curve,
                        Color.red(value) / 255.0f, Color.red(value2) / 255.0f,
                        Color.red(endValue) / 255.0f, Color.red(endValue2) / 255.0f);
                factories[1] = CurveModuleFactory.createMinMax(curve,
                        Color.green(value) / 255.0f, Color.green(value2) / 255.0f,
                        Color.green(endValue) / 255.0f, Color.green(endValue2) / 255.0f);
                factories[2] = CurveModuleFactory.createMinMax(curve,
                        Color.blue(value) / 255.0f, Color.blue(value2) / 255.0f,
                        Color.blue(endValue) / 255.0f, Color.blue(endValue2) / 255.0f);
                factories[3] = CurveModuleFactory.createMinMax(curve,
                        Color.alpha(value) / 255.0f, Color.alpha(value2) / 255.0f,
                        Color.alpha(endValue) / 255.0f, Color.alpha(endValue2) / 255.0f);
            } else {
                // Use linearly interpolating factories.
                factories[0] = LinearModuleFactory.createMinMax(
                        Color.red(value) / 255.0f, Color.red(value2) / 255.0f,
                        Color.red(endValue) / 255.0f, Color.red(endValue2) / 255.0f);
                factories[1] = LinearModuleFactory.createMinMax(
                        Color.green(value) / 255.0f, Color.green(value2) / 255.0f,
                        Color.green(endValue) / 255.0f, Color.green(endValue2) / 255.0f);
                factories[2] = LinearModuleFactory.createMinMax(
                        Color.blue(value) / 255.0f, Color.blue(value2) / 255.0f,
                        Color.blue(endValue) / 255.0f, Color.blue(endValue2) / 255.0f);
                factories[3] = LinearModuleFactory.createMinMax(
                        Color.alpha(value) / 255.0f, Color.alpha(value2) / 255.0f,
                        Color.alpha(endValue) / 255.0f, Color.alpha(endValue2) / 255.0f);
            }
        }

        // Consume the end tag.
        parser.next();

        // Did not encounter the correct close tag.
        parser.require(XmlPullParser.END_TAG, null, "color");

        return factories;
    }

    /**
     * Returns the attribute as a float, or defaultVal when it is missing or the parser throws
     * reading it.
     */
    private float readFloat(XmlResourceParser parser,
            String attr, float defaultVal) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, null);
        float result;
        // Reading twice with defaults 0 and 1 gives equal results only for an integer attribute,
        // so x="10" returns 10.0, while a missing attribute gives 0 and 1 and falls through to the
        // float read.
        int intResult = parser.getAttributeIntValue(null, attr, 0);
        if (intResult == parser.getAttributeIntValue(null, attr, 1)) {
            // Is int attribute
            result = intResult;
        } else {
            // Is float attribute
            // Note: The parser may throw if the attribute is invalid.
            try {
                // For a missing attribute this returns defaultVal directly.
                result = parser.getAttributeFloatValue(null, attr, defaultVal);
            } catch (RuntimeException e) {
                result = defaultVal;
            }
        }
        return result;
    }

    /**
     * Same as the defaulting variant but throws when the attribute cannot be read as a number,
     * naming the attribute and tag.
     */
    private float readFloat(XmlResourceParser parser, String attr)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, null);
        float result;
        int intResult = parser.getAttributeIntValue(null, attr, 0);
        if (intResult == parser.getAttributeIntValue(null, attr, 1)) {
            // Is int attribute
            result = intResult;
        } else {
            // Is float attribute
            // Note: The parser may throw if the attribute is invalid.
            result = Float.NaN;
            // NaN is preset so that an exception from the parser is treated the same as a missing
            // attribute.
            try {
                result = parser.getAttributeFloatValue(null, attr, Float.NaN);
            } catch (RuntimeException e) {
            }
            // A NaN result here means the attribute is missing or unreadable.
            if (Float.isNaN(result)) {
                throw new XmlPullParserException(
                        attr + " attribute is missing for " + parser.getName() + " tag.");
            }
        }
        return result;
    }

    /**
     * The attribute matches only when its value is the override string exactly; a missing
     * attribute gives false.
     */
    private boolean attrIsOverridden(XmlResourceParser parser, String attr) {
        final String attrVal = parser.getAttributeValue(null, attr);
        return OVERRIDE_STRING.equals(attrVal);
    }

    /**
     * Skips the current element and all its children, leaving the parser on its end tag.
     */
    private void skip(XmlResourceParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Depth counts open tags: for a foo element holding an empty bar, bar's start raises it to
        // 2, its end lowers it to 1, and foo's end reaches 0.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Loads curve values from a resource id and produces a float array.
     * Assumes that the curve values are in the range 0.0-1.0.
     * The resource has to be a float array.
     */
    private float[] loadCurve(int curveResId) throws XmlPullParserException {
        // Curves come from the Context stored in preParse.
        TypedArray arr;
        try {
            // A missing resource id is reported as a parse error.
            arr = mContext.getResources().obtainTypedArray(curveResId);
        } catch (Resources.NotFoundException e) {
            throw new XmlPullParserException("Curves has to be float arrays.");
        }

        // Fewer than two entries is rejected; the array is recycled before throwing.
        if (arr.length() < 2) {
            arr.recycle();
            throw new XmlPullParserException("Curves has to contain at least 2 points.");
        }

        float curve[] = new float[arr.length()];
        for (int i = 0; i < arr.length(); ++i) {
            float value = arr.getFloat(i, Float.NaN);
            // Each entry must read as a float in 0.0 to 1.0; an unreadable entry reads as NaN and
            // is rejected too.
            if (Float.isNaN(value) || value < 0.0f || value > 1.0f) {
                arr.recycle();
                throw new XmlPullParserException(
                        "Curves can only contain float values in the range 0.0 to 1.0.");
            }
            curve[i] = value;
        }
        // The array is recycled on every path that leaves after obtaining it.
        arr.recycle();
        return curve;
    }

    /**
     * Maps a trigger name to an EventReceiver event type and records whether touch or offset input
     * is needed.
     */
    private int parseTrigger(String trigger) throws XmlPullParserException {
        int type = -1;
        // Names are case sensitive and must match exactly.
        if (trigger.equals("touchDown")) {
            type = EventReceiver.TOUCH_DOWN;
            mUsesTouch = true;
        } else if (trigger.equals("touchUp")) {
            type = EventReceiver.TOUCH_UP;
            mUsesTouch = true;
        } else if (trigger.equals("touchMove")) {
            type = EventReceiver.TOUCH_MOVE;
            mUsesTouch = true;
        } else if (trigger.equals("tap")) {
            // tap, secondaryTap and drop do not set mUsesTouch or mUsesOffset.
            type = EventReceiver.TAP;
        } else if (trigger.equals("secondaryTap")) {
            type = EventReceiver.SECONDARY_TAP;
        } else if (trigger.equals("drop")) {
            type = EventReceiver.DROP;
        } else if (trigger.equals("offset")) {
            type = EventReceiver.OFFSET;
            mUsesOffset = true;
        } else {
            // An unknown name throws, so the initial -1 is never returned.
            throw new XmlPullParserException(trigger + " is not a valid trigger.");
        }
        return type;
    }

}
