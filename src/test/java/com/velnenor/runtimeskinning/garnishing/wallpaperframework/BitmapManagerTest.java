/*
 * Exercises the application's BitmapManager under Robolectric: background batch loading with its
 * listener callbacks and the cache it fills, a resource that cannot be decoded, stopping loads,
 * and a cache bound by size and keyed by orientation. The manager is the application's shared one,
 * so each test adds its own listener; Host.idleUntil sleeps and runs the main looper until the
 * batch callback has arrived.
 */
package com.velnenor.runtimeskinning.garnishing.wallpaperframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.SparseArray;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapManagerTest {

    private final BitmapManager mManager =
            ((WallpaperApplicationContext) Host.context()).getBitmapManager();

    /**
     * Records callbacks; only non-null bitmaps of the batch tagged "tag" count as loaded, so loads
     * from other tests leave mLoaded alone.
     */
    private static class Listener implements BitmapManagerListener {
        final Set<Integer> mLoaded = new HashSet<Integer>();
        SparseArray<Bitmap> mBatch;
        Object mBatchTag;
        boolean mCanceled;

        @Override
        public void bitmapLoaded(int sourceId, Bitmap bitmap, Object batchTag) {
            if (bitmap != null && "tag".equals(batchTag)) {
                mLoaded.add(sourceId);
            }
        }

        @Override
        public void bitmapBatchLoaded(SparseArray<Bitmap> loadedBitmaps, Object batchTag,
                boolean canceled) {
            mBatch = loadedBitmaps;
            mBatchTag = batchTag;
            mCanceled = canceled;
        }
    }

    @Test
    public void aBatchLoadsInTheBackgroundAndIsThenFoundInTheCache() throws Exception {
        Listener listener = new Listener();
        mManager.addListener(listener);
        int sun1 = Host.id("sun1", "drawable");
        int sun2 = Host.id("sun2", "drawable");
        Set<Integer> ids = new HashSet<Integer>(Arrays.asList(sun1, sun2));

        // Nothing is cached yet, so the batch comes back empty while loading goes on in the
        // background, and the short wait fails because results reach the listener only through the
        // main looper.
        assertEquals(0, mManager.loadBatch(ids, "tag", 160).size());
        assertFalse(mManager.waitForLoadingToComplete(50));
        Host.idleUntil(() -> listener.mBatch != null);
        assertTrue(mManager.waitForLoadingToComplete());
        assertEquals(ids, listener.mLoaded);
        assertEquals("tag", listener.mBatchTag);
        assertEquals(2, listener.mBatch.size());
        // The decoded bitmap is now in the cache, checked by its width.
        assertEquals(48, mManager.get(sun1).getWidth());

        // A second request finds both ids in the cache and returns them at once.
        assertEquals(2, mManager.loadBatch(ids).size());
        assertEquals(2, mManager.getBatch(ids).size());
        mManager.clear();
        assertNull(mManager.get(sun1));
        assertEquals(0, mManager.size());
    }

    @Test
    public void aResourceThatCannotBeDecodedComesBackNullAndIsNotCached() throws Exception {
        Listener listener = new Listener();
        mManager.addListener(listener);
        // An XML resource cannot be decoded as a bitmap: the batch reports its id with null, and
        // nothing is cached.
        int scene = Host.id("scene", "xml");

        mManager.loadBatch(Collections.singleton(scene), "bad");
        Host.idleUntil(() -> listener.mBatch != null);
        assertEquals(1, listener.mBatch.size());
        assertNull(listener.mBatch.get(scene));
        assertNull(mManager.get(scene));
        assertEquals(0, mManager.size());
    }

    @Test
    public void stoppedLoadingEndsAndIsReportedCanceledIfAtAll() throws Exception {
        Listener listener = new Listener();
        mManager.addListener(listener);

        mManager.loadBatch(Collections.singleton(Host.id("wave", "drawable")), "stopped");
        mManager.stopAllLoading();
        // Whether the task had started is not fixed, so the test waits for loading to end and then
        // accepts either no report or a canceled one.
        Host.idleUntil(() -> mManager.waitForLoadingToComplete(1));
        // A task stopped before it started reports nothing
        assertTrue(listener.mBatch == null || listener.mCanceled);
    }

    @Test
    public void theCacheIsBoundBySizeAndKeyedByOrientationUnlessItIsIgnored() {
        // With a bound of 10, the second 40 by 40 bitmap pushes the first one out.
        BitmapManager small = new BitmapManager(Host.context(), 10);
        small.put(1, Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        small.put(2, Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        assertNull(small.get(1));
        assertNotNull(small.get(2));

        // The cache key includes orientation: after switching to landscape id 2 maps to another
        // key, so the portrait entry is not found.
        int portrait = small.getId(2);
        RuntimeEnvironment.setQualifiers("+land");
        assertNotEquals(portrait, small.getId(2));
        assertNull(small.get(2));

        // Once orientation is ignored, the key stays the same across a switch back to portrait.
        small.setIgnoreOrientation(true);
        int ignored = small.getId(2);
        RuntimeEnvironment.setQualifiers("+port");
        assertEquals(ignored, small.getId(2));
    }
}
