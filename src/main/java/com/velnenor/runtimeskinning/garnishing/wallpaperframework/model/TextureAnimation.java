package com.velnenor.runtimeskinning.garnishing.wallpaperframework.model;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents a texture animation which switches between multiple textures at specified intervals.
 */
public class TextureAnimation {
    private static final String TAG = TextureAnimation.class.getSimpleName();

    private final Frame[] mFrames;
    private final long mDuration;

    private long mStartTime = -1;
    private long mStartOffset = 0;

    /**
     * Represents a single frame of the animation.
     * <p>
     * A Frame represents a texture that should be shown for a specific amount of time.
     */
    private static class Frame {
        private final int mResId;
        private final int mDuration;

        /**
         * Constructs a frame.
         *
         * @param resId The texture resource ID to use. Should never be 0.
         * @param duration The duration to show the texture, in milliseconds.
         */
        public Frame(int resId, int duration) {
            mResId = resId;
            mDuration = duration;
        }
    }

    /**
     * Constructs a texture animation.
     *
     * @param frames The texture frames the animation consists of.
     */
    private TextureAnimation(Frame[] frames) {
        // Validate frames.
        if (frames == null || frames.length == 0) {
            throw new IllegalArgumentException("frames cannot not be null or empty.");
        }
        mFrames = frames;

        // Calculate total duration.
        long duration = 0;
        for (Frame f : mFrames) {
            duration += f.mDuration;
        }
        mDuration = duration;

        if (mDuration <= 0) {
            throw new IllegalArgumentException(
                    "Animation must have a total duration larger than zero.");
        }
    }

    /**
     * Retrieves the texture resource ID of the frame that should be applied.
     *
     * @param currentTime The current time.
     * @return The texture resource ID of the current frame.
     */
    public int getFrame(long currentTime) {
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

        // Find current frame.
        int frame = 0;
        while (offsetTime >= 0) {
            Frame cur = mFrames[frame];
            offsetTime -= cur.mDuration;
            ++frame;
        }

        return mFrames[frame-1].mResId;
    }

    /**
     * Retrieves the IDs of all used texture resources.
     *
     * @param resIds A set to which the used resource IDs should be added.
     */
    public void getUsedBitmaps(Set<Integer> resIds) {
        for (Frame frame : mFrames) {
            resIds.add(frame.mResId);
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
     * should start immediately when {@link #getFrame(long)} is called the first time.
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
     * Parses a texture animation from an XML resource.
     *
     * @param context The context.
     * @param resId The XML resource ID.
     * @return The texture animation, or null if parsing failed.
     */
    public static TextureAnimation parse(Context context, int resId) {
        final XmlResourceParser parser = context.getResources().getXml(resId);
        try {
            parser.next(); // Proceed to the first XML tag.
            parser.next();
            return parseTextureAnimation(parser);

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
     * Parses the current texture animation into a TextureAnimation object.
     *
     * @param parser An XmlResourceParser which is pointing at the current texture animation.
     * @return The TextureAnimation object.
     * @throws XmlPullParserException
     * @throws IOException
     */
    private static TextureAnimation parseTextureAnimation(XmlResourceParser parser)
            throws XmlPullParserException, IOException {
        // Make sure the current tag is textureAnimation.
        parser.require(XmlResourceParser.START_TAG, null, "textureAnimation");

        // Parse frames.
        final List<Frame> frames = new ArrayList<Frame>();
        while (parser.next() != XmlResourceParser.END_TAG) {
            if (parser.getEventType() == XmlResourceParser.START_TAG) {
                String tag = parser.getName();
                if (tag.equals("frame")) {
                    frames.add(parseFrame(parser));
                } else {
                    throw new XmlPullParserException("Unknown tag " + tag + ".");
                }
            }
        }

        // Create the TextureAnimation.
        return new TextureAnimation(frames.toArray(new Frame[frames.size()]));
    }

    /**
     * Parses the current frame into a Frame object.
     *
     * @param parser An XmlResourceParser which is pointing at the current frame.
     * @return The Frame object.
     * @throws XmlPullParserException
     * @throws IOException
     */
    private static Frame parseFrame(XmlResourceParser parser)
            throws XmlPullParserException, IOException {
        // Make sure the current tag is frame.
        parser.require(XmlResourceParser.START_TAG, null, "frame");

        final int duration = parser.getAttributeIntValue(null, "duration", 0);
        final int resId = parser.getAttributeResourceValue(null, "texture", 0);
        if (duration <= 0) {
            throw new XmlPullParserException("duration has to be specified " +
                    "and be larger than zero.");
        }
        if (resId == 0) {
            throw new XmlPullParserException("texture has to be specified " +
                    "and not null.");
        }

        parser.next(); // Advance to end tag (ignoring any child nodes).
        parser.require(XmlResourceParser.END_TAG, null, "frame");

        return new Frame(resId, duration);
    }
}
