package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents a "path" along which an object travels.
 */
public class Path {
    private static final String TAG = Path.class.getSimpleName();

    private final Node[] mNodes;
    private long mDuration = 0;

    private long mStartTime = -1;
    private long mStartOffset = 0;
    private int mCurrentNode = 0;

    /**
     * Represents a transformation.
     *
     * The Transformation class allows for easy conversion of a set of transformation parameters
     * (translation, scaling, rotation) into a Matrix, which can be passed to OpenGL.
     */
    public static class Transformation {
        private float mTranslationX;
        private float mTranslationY;
        private float mScaleX;
        private float mScaleY;
        private float mRotation;
        private float mAlpha;
        private float mPivotX;
        private float mPivotY;

        /**
         * Creates a new Transformation object and resets all values.
         */
        public Transformation() {
            reset();
        }

        /**
         * Resets all values to their default value;
         */
        public void reset() {
            mTranslationX = 0;
            mTranslationY = 0;
            mScaleX = 1;
            mScaleY = 1;
            mRotation = 0;
            mPivotX = 0;
            mPivotY = 0;
            mAlpha = 1;
        }

        /**
         * Overwrites all values with a transformation copied from a specified Transformation.
         *
         * @param other The Transformation to copy values from.
         */
        public void set(Transformation other) {
            mTranslationX = other.mTranslationX;
            mTranslationY = other.mTranslationY;
            mScaleX = other.mScaleX;
            mScaleY = other.mScaleY;
            mRotation = other.mRotation;
            mPivotX = other.mPivotX;
            mPivotY = other.mPivotY;
            mAlpha = other.mAlpha;
        }

        /**
         * Combines transformations into a single Transformation.
         *
         * @param base The base transformation.
         * @param others The transformations to be combined with the base transformation.
         */
        public void set(Transformation base, Transformation... others) {
            // Start from base transformation.
            set(base);

            // Combine with the other transformations in a rather sloppy fashion.
            // Note that this does not work well if scale, rotation etc is combined with translation.
            // The best results will only be obtained by multiplying actual transformation matrices.

            for (int i = 0; i < others.length; ++i) {
                final Transformation other = others[i];

                mTranslationX += other.mTranslationX;
                mTranslationY += other.mTranslationY;
                mScaleX *= other.mScaleX;
                mScaleY *= other.mScaleY;
                mRotation += other.mRotation;
                mPivotX += other.mPivotX;
                mPivotY += other.mPivotY;
                mAlpha *= other.mAlpha;
            }

            // Pivot is just averaged...
            mPivotX /= others.length+1;
            mPivotY /= others.length+1;
        }

        /**
         * Retrieves a transformation matrix corresponding to the transformation.
         *
         * @param out The destination transformation matrix.
         */
        public void getMatrix(float[] out) {
            final float cosFactor = (float)Math.cos(mRotation);
            final float sinFactor = (float)Math.sin(mRotation);

            out[0] = mScaleX*cosFactor;
            out[1] = -mScaleX*sinFactor;
            out[2] = 0f;
            out[3] = 0f;

            out[4] = mScaleY*sinFactor;
            out[5] = mScaleY*cosFactor;
            out[6] = 0f;
            out[7] = 0f;

            out[8] = 0f;
            out[9] = 0f;
            out[10] = 1f;
            out[11] = 0f;

            out[12] = -mPivotX*mScaleX*cosFactor - mPivotY*mScaleY*sinFactor + mPivotX + mTranslationX;
            out[13] = mPivotX*mScaleX*sinFactor - mPivotY*mScaleY*cosFactor + mPivotY + mTranslationY;
            out[14] = 0f;
            out[15] = 1f;
        }

        /**
         * Gets the alpha value.
         */
        public float getAlpha() {
            return mAlpha;
        }
    }

    /**
     * Constructs a path based on a linear series of nodes between which the object travels.
     *
     * @param nodes Nodes along the path which the object should move between.
     */
    public Path(Node[] nodes) {
        // Validate nodes.
        if (nodes == null || nodes.length == 0) {
            throw new IllegalArgumentException("nodes cannot not be null or empty.");
        }
        mNodes = nodes;

        // Calculate total duration.
        for (Node n : mNodes) {
            mDuration += n.mDuration;
        }

        if (mDuration <= 0) {
            throw new IllegalArgumentException("nodes must have a total duration larger than zero.");
        }
    }

    /**
     * Gets the start time of the animation.
     */
    public long getStartTime() {
        return mStartTime;
    }

    /**
     * Sets the start time of the animation. Defaults to -1 which indicates that the animation
     * should start immediately when {@link #getTransformation(long, Transformation)} is called
     * the first time.
     */
    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    /**
     * Gets the start offset of the animation.
     */
    public long getStartOffset() {
        return mStartOffset;
    }

    /**
     * Sets the start offset of the animation. Defaults to 0.
     */
    public void setStartOffset(long startOffset) {
        mStartOffset = startOffset;
    }

    /**
     * Retrieves a transformation matrix that should be applied to the object.
     *
     * @param currentTime The current time.
     * @param trans The destination Transformation.
     */
    public void getTransformation(long currentTime, Transformation trans) {
        // If this is the first time called, start the animation now.
        if (mStartTime == -1) {
            mStartTime = System.currentTimeMillis();
        }

        // Find current time after offset.
        long offsetTime = currentTime - mStartTime - mStartOffset;
        // Fit into a single loop worth of time.
        offsetTime %= mDuration;
        // Make sure time is never negative.
        if (offsetTime < 0) {
            offsetTime += mDuration;
        }

        // Find current node.
        Node cur = mNodes[mCurrentNode];
        while (cur.mStartTime > offsetTime || cur.mStartTime+cur.mDuration <= offsetTime) {
            mCurrentNode = (mCurrentNode + 1) % mNodes.length;
            cur = mNodes[mCurrentNode];
        }

        // Grab the current and next node and do linear interpolation.
        final Node next = mNodes[(mCurrentNode + 1) % mNodes.length];

        float amount = (float)(offsetTime - cur.mStartTime) / cur.mDuration;
        if (cur.mInterpolator != null) {
            amount = cur.mInterpolator.getInterpolation(amount);
        }
        trans.mTranslationX = mix(cur.mTranslationX, next.mTranslationX, amount);
        trans.mTranslationY = mix(cur.mTranslationY, next.mTranslationY, amount);
        trans.mScaleX = mix(cur.mScaleX, next.mScaleX, amount);
        trans.mScaleY = mix(cur.mScaleY, next.mScaleY, amount);
        trans.mRotation = mix(cur.mRotation, next.mRotation, amount);
        trans.mPivotX = mix(cur.mPivotX, next.mPivotX, amount);
        trans.mPivotY = mix(cur.mPivotY, next.mPivotY, amount);
        trans.mAlpha = mix(cur.mAlpha, next.mAlpha, amount);
    }

    private float mix(float a, float b, float factor) {
        return a*(1f - factor) +
               b*factor;
    }

    /**
     * Represents a node along the path.
     *
     * Each Node describes the state along the path at a particular time. Nodes linearly
     * interpolates between each other.
     */
    public static class Node {
        private final float mTranslationX;
        private final float mTranslationY;
        private final float mScaleX;
        private final float mScaleY;
        private final float mRotation;
        private final float mPivotX;
        private final float mPivotY;
        private final float mAlpha;
        private final long mStartTime;
        private final long mDuration;

        private Interpolator mInterpolator;

        /**
         * Constructs a path node.
         *
         * @param translationX Translation in X direction.
         * @param translationY Translation in Y direction.
         * @param scaleX Horizontal scaling.
         * @param scaleY Vertical scaling.
         * @param rotation Rotation.
         * @param pivotX Pivot for the rotation & scaling (X).
         * @param pivotY Pivot for the rotation & scaling (Y).
         * @param alpha Alpha multiplier.
         * @param startTime The time from the start of the path at which this node starts.
         * @param duration The duration between this node and the next.
         * @param interpolator Interpolator to use. May be null, which results in linear
         *                     interpolation.
         */
        public Node(float translationX,
                    float translationY,
                    float scaleX,
                    float scaleY,
                    float rotation,
                    float pivotX,
                    float pivotY,
                    float alpha,
                    long startTime,
                    long duration,
                    Interpolator interpolator) {
            mTranslationX = translationX;
            mTranslationY = translationY;
            mScaleX = scaleX;
            mScaleY = scaleY;
            mRotation = rotation;
            mPivotX = pivotX;
            mPivotY = pivotY;
            mAlpha = alpha;
            mStartTime = startTime;
            mDuration = duration;
            mInterpolator = interpolator;
        }
    }

    /**
     * Parses an animation path from an XML resource.
     *
     * @param context The context.
     * @param resId The XML resource ID.
     * @param density The screen density. Defines how resource units are converted to pixels.
     * @return The animation path, or null if parsing failed.
     */
    public static Path parse(Context context, int resId, float density) {
        final XmlResourceParser parser = context.getResources().getXml(resId);
        try {
            parser.next(); // Proceed to the first XML tag.
            parser.next();
            return parsePath(context, parser, density);

        } catch (XmlPullParserException e) {
            Log.e(TAG, "Failed to parse XML at line " +
                    parser.getLineNumber(), e);
        } catch (IOException e) {
            Log.e(TAG, "Failed to parse XML", e);
        } finally {
            parser.close();
        }

        return null;
    }

    /**
     * Parses the current path into a Path object.
     *
     * @param context This context.
     * @param parser An XmlResourceParser which is pointing at the current path.
     * @param density The screen density.
     * @throws XmlPullParserException If a parsing error occurs.
     * @throws IOException If an I/O error occurs.
     * @return The Path object.
     */
    private static Path parsePath(Context context, XmlResourceParser parser, float density)
            throws XmlPullParserException, IOException {
        // Make sure the current tag is path.
        parser.require(XmlResourceParser.START_TAG, null, "path");

        // Parse nodes.
        final List<Node> nodes = new ArrayList<Node>();
        Node lastNode = new Node(0, 0, 1, 1, 0, 0, 0, 1, 0, 0, null);
        while (parser.next() != XmlResourceParser.END_TAG) {
            if (parser.getEventType() == XmlResourceParser.START_TAG) {
                String tag = parser.getName();
                if (tag.equals("node")) {
                    lastNode = parseNode(context, parser, density, lastNode);
                    nodes.add(lastNode);
                } else {
                    throw new XmlPullParserException("Unknown tag " + tag + ".");
                }
            }
        }

        // Create the Path.
        return new Path(nodes.toArray(new Node[nodes.size()]));
    }

    /**
     * Parses the current XML node into a Node object.
     *
     * Node XML attribute values that aren't set in the XML will be initialized to the values
     * of {@code prevNode}.
     *
     * @param context This context.
     * @param parser An XmlResourceParser which is pointing at the current node.
     * @param density The screen density.
     * @param prevNode The preceeding Node along the path.
     * @throws XmlPullParserException If a parsing error occurs.
     * @throws IOException If an I/O error occurs.
     * @return The Node object.
     */
    private static Node parseNode(Context context,
                                  XmlResourceParser parser,
                                  float density,
                                  Node prevNode)
            throws XmlPullParserException, IOException {
        // Make sure the current tag is node.
        parser.require(XmlResourceParser.START_TAG, null, "node");

        final float translationX =
                SceneParser.getFloatAttribute(parser, "translationX", prevNode.mTranslationX/density) * density;
        final float translationY =
                SceneParser.getFloatAttribute(parser, "translationY", prevNode.mTranslationY/density) * density;

        final float scaleX = SceneParser.getFloatAttribute(parser, "scaleX", prevNode.mScaleX);
        final float scaleY = SceneParser.getFloatAttribute(parser, "scaleY", prevNode.mScaleY);
        final float rotation = (float) Math.toRadians(
                SceneParser.getFloatAttribute(parser, "rotation", (float) Math.toDegrees(prevNode.mRotation)));
        final float pivotX = SceneParser.getFloatAttribute(parser, "pivotX", prevNode.mPivotX/density) * density;
        final float pivotY = SceneParser.getFloatAttribute(parser, "pivotY", prevNode.mPivotY/density) * density;

        final float alpha = SceneParser.getFloatAttribute(parser, "alpha", prevNode.mAlpha);

        final int duration = parser.getAttributeIntValue(null, "duration", (int)prevNode.mDuration);

        final int interpolatorResId = parser.getAttributeResourceValue(null, "interpolator", 0);
        final Interpolator interpolator = interpolatorResId == 0 ? null :
                AnimationUtils.loadInterpolator(context, interpolatorResId);

        parser.next(); // Advance to end tag (ignoring any child nodes).
        parser.require(XmlResourceParser.END_TAG, null, "node");

        return new Node(translationX,
                        translationY,
                        scaleX,
                        scaleY,
                        rotation,
                        pivotX,
                        pivotY,
                        alpha,
                        prevNode.mStartTime + prevNode.mDuration,
                        duration,
                        interpolator);
    }
}
