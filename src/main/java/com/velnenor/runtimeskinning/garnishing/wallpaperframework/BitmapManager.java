package com.velnenor.runtimeskinning.garnishing.wallpaperframework;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Class to load bitmaps in background tasks and store them in a shared
 * LRU-cache.
 *
 * The ignoreOrientation setting can be changed during runtime, but this
 * will cause the cache to be cleared.
 *
 * Bitmaps can be manually added to the cache with put.
 */
public class BitmapManager {
    private static final String TAG = "BitmapManager";
    private static final boolean LOCAL_LOG = false;

    private final Object mLock = new Object();
    private final Object mTaskLock = new Object();
    private final Object mListenerLock = new Object();

    private final Context mContext;
    private LruCache<Integer, CachedBitmap> mCache;
    private final List<WeakReference<BitmapManagerListener>> mListeners =
            new LinkedList<WeakReference<BitmapManagerListener>>();
    private final List<BitmapLoadingTask> mTasks = new ArrayList<BitmapLoadingTask>();
    private boolean mIgnoreOrientation = false;

    /**
     * Constructs a new bitmap manager.
     *
     * @param context
     *            A context used to retrieve bitmaps and keep a reference to
     *            the application context.
     * @param sizePortion
     *            Relative size for the cache in the range (0.0, 1.0].
     */
    public BitmapManager(final Context context, final double sizePortion) {
        mContext = context.getApplicationContext();
        int sizeKb = (int) (Runtime.getRuntime().maxMemory() / 1024 * sizePortion);
        initCache(sizeKb);
    }

    /**
     * Constructs a new bitmap manager.
     *
     * @param context
     *            A context used to retrieve bitmaps and keep a reference to
     *            the application context.
     * @param sizeKb
     *            The total size of the bitmap (at render time) of cached
     *            bitmaps in kB.
     */
    public BitmapManager(final Context context, final int sizeKb) {
        mContext = context.getApplicationContext();
        initCache(sizeKb);
    }

    /**
     * Get a specific bitmap from the cache.
     *
     * @param sourceId
     *            Source id of the bitmap
     * @return The bitmap or null if not found in cache
     */
    public Bitmap get(final int sourceId) {
        synchronized (mLock) {
            int cacheId = getId(sourceId);
            CachedBitmap cachedBitmap = mCache.get(cacheId);
            return cachedBitmap == null ? null : cachedBitmap.mBitmap;
        }
    }

    /**
     * Manually add a bitmap to the cache.
     *
     * @param sourceId
     *            Source id to refer to the bitmap
     * @param bitmap
     *            The bitmap to add
     */
    public void put(final int sourceId, final Bitmap bitmap) {
        synchronized (mLock) {
            int cacheId = getId(sourceId);
            mCache.put(cacheId, new CachedBitmap(bitmap));
        }
    }

    /**
     * Get the number of bitmaps currently added to the cache.
     * @return the number of bitmaps in the cache.
     */
    public int size() {
        return mCache.snapshot().size();
    }

    /**
     * Get multiple bitmaps from the cache.
     *
     * @param sourceIds
     *            Source ids of the bitmaps
     * @return A sparse array containing any bitmaps found in cache
     */
    public SparseArray<Bitmap> getBatch(final Set<Integer> sourceIds) {
        synchronized (mLock) {
            SparseArray<Bitmap> loadedBitmaps = new SparseArray<Bitmap>();

            for (int sourceId : sourceIds) {
                int cacheId = getId(sourceId);
                CachedBitmap cachedBitmap = mCache.get(cacheId);

                // If this bitmap is loaded
                if (cachedBitmap != null && cachedBitmap.mBitmap != null) {
                    loadedBitmaps.put(sourceId, cachedBitmap.mBitmap);
                }
            }

            return loadedBitmaps;
        }
    }

    /**
     * Load multiple bitmaps asynchronously.
     *
     * @param sourceIds
     *            Source ids of the bitmaps
     * @return A map containing any bitmaps already in the cache
     */
    public SparseArray<Bitmap> loadBatch(final Set<Integer> sourceIds) {
        return loadBatch(sourceIds, null, -1);
    }

    /**
     * Load multiple bitmaps asynchronously with a custom target density.
     *
     * @param sourceIds
     *            Source ids of the bitmaps
     * @param density
     *            Target density to specify the output result or -1 to get the
     *            default density
     * @return A map containing any bitmaps already in the cache
     */
    public SparseArray<Bitmap> loadBatch(final Set<Integer> sourceIds, final int density) {
        return loadBatch(sourceIds, null, density);
    }

    /**
     * Load multiple bitmaps asynchronously with a custom batch tag.
     *
     * @param sourceIds
     *            Source ids of the bitmaps
     * @param batchTag
     *            An indentifier included in listener callbacks and responses
     * @return A map containing any bitmaps already in the cache
     */
    public SparseArray<Bitmap> loadBatch(final Set<Integer> sourceIds, final Object batchTag) {
        return loadBatch(sourceIds, batchTag, -1);
    }

    /**
     * Load multiple bitmaps asynchronously with a custom target density and a batch tag.
     *
     * @param sourceIds
     *            Source ids of the bitmaps
     * @param batchTag
     *            An indentifier included in listener callbacks and responses
     * @param density
     *            Target density to specify the output result or -1 to get the
     *            default density
     * @return A map containing any bitmaps already in the cache
     */
    public SparseArray<Bitmap> loadBatch(final Set<Integer> sourceIds, final Object batchTag, final int density) {
        synchronized (mLock) {
            SparseArray<Bitmap> loadedBitmaps = new SparseArray<Bitmap>();

            Set<Integer> loadSet = new HashSet<Integer>();

            for (int sourceId : sourceIds) {
                int cacheId = getId(sourceId);
                CachedBitmap cachedBitmap = mCache.get(cacheId);

                boolean loadThis = false;
                if (cachedBitmap == null) {
                    //Not in cache, load
                    loadThis = true;
                } else if (cachedBitmap.mBitmap != null) {
                    //Already in cache
                    loadedBitmaps.put(sourceId, cachedBitmap.mBitmap);
                } else if (!cachedBitmap.mLoading) {
                    //Previous load failed
                    loadThis = true;
                }

                if (loadThis) {
                    loadSet.add(sourceId);
                }
            }

            if (loadSet.size() > 0) {
                startLoadingBitmaps(loadSet, batchTag, density);
            }

            return loadedBitmaps;
        }
    }

    /**
     * Clear cached bitmaps and stop any current loading tasks.
     */
    public void clear() {
        synchronized (mLock) {
            stopAllLoading();
            //Remove images from cache
            mCache.evictAll();
        }
    }

    /**
     * Stop all current loading tasks.
     */
    public void stopAllLoading() {
        synchronized (mLock) {
            synchronized (mTaskLock) {
                //Cancel all current tasks
                for (BitmapLoadingTask task : mTasks) {
                    //Cancel tasks, but do not interrupt the loading thread
                    task.cancel(false);
                }
            }
            for (CachedBitmap cachedBitmap : mCache.snapshot().values()) {
                cachedBitmap.mLoading = false;
            }
        }
    }

    /**
     * Wait for all bitmap loading tasks to complete
     *
     * @return True if all loading was completed before the timeout expired
     */
    public boolean waitForLoadingToComplete() {
        return waitForLoadingToComplete(0);
    }

    /**
     * Wait for all bitmap loading tasks to complete
     *
     * @param timeout
     *            Maximum timeout in milliseconds to wait for loading, or 0 to
     *            wait forever
     * @return True if all loading was completed before the timeout expired
     */
    public boolean waitForLoadingToComplete(final long timeout) {
        synchronized(mTaskLock) {
            if (mTasks.size() > 0) {
                try {
                    mTaskLock.wait(timeout);
                }  catch (InterruptedException e) {
                    //Ignore
                }
            }

            return mTasks.isEmpty();
        }
    }

    /**
     * Find out if this manager is configured to ignore the current orientation
     * when loading bitmaps.
     *
     * @return true if orientation is ignored
     */
    public boolean getIgnoreOrientation() {
        return mIgnoreOrientation;
    }

    /**
     * Set if the manager ignores the current orientation when loading bitmaps.
     *
     * @param ignoreOrientation
     *            Set to true to ignore orientation
     */
    public void setIgnoreOrientation(final boolean ignoreOrientation) {
        synchronized (mLock) {
            //If the value was changed clear the cache
            if (mIgnoreOrientation != ignoreOrientation) {
                mIgnoreOrientation = ignoreOrientation;
                clear();
            }
        }
    }

    /**
     * Add a listener, only weak references are kept.
     * @param listener
     *            Listener to add
     */
    public void addListener(final BitmapManagerListener listener) {
        synchronized(mListenerLock) {
            mListeners.add(new WeakReference<BitmapManagerListener>(listener));
        }
    }

    /**
     * Remove a specific listener if added, but still collect all out of scope references.
     * @param listener
     *            Listener to remove
     */
    public void removeListener(final BitmapManagerListener listener) {
        synchronized(mListenerLock) {
            //Remove listeners (and garbage collected listeners)
            Iterator<WeakReference<BitmapManagerListener>> listenerItr = mListeners.iterator();
            while (listenerItr.hasNext()) {
                WeakReference<BitmapManagerListener> weakRef = listenerItr.next();
                if (weakRef.get() == null || weakRef.get() == listener) {
                    listenerItr.remove();
                }
            }
        }
    }

    /**
     * Get, depending on the ignore orientation setting, either
     * {@link Configuration#ORIENTATION_UNDEFINED} or the current orientation.
     * @return the orientation used for cache ids.
     */
    public int getOrientation() {
        return mIgnoreOrientation ? Configuration.ORIENTATION_UNDEFINED
                : mContext.getResources().getConfiguration().orientation;
    }

    /**
     * Get unique id for the current orientation
     *
     * @param id Unique id for the drawable
     * @return Cache id for the drawable
     */
    public int getId(final int id) {
        return (id ^ (getOrientation() << 20));
    }

    /**
     * Start a task on a background thread to load the bitmap assets.
     *
     * @param sourceIds
     *            Source ids of the bitmaps
     * @param batchTag
     *            Tag reference to the batch
     * @param density
     *            Target density of the bitmap
     */
    private void startLoadingBitmaps(final Set<Integer> sourceIds, final Object batchTag, final int density) {
        BitmapLoadingTask task = new BitmapLoadingTask();
        synchronized(mTaskLock) {
            mTasks.add(task);
        }
        task.execute(new TaskArguments(sourceIds, batchTag, density));
    }

    /**
     * Initiate a new cache
     * @param sizeKb
     *            The total size of the bitmap (at render time) of cached
     *            bitmaps in kB.
     */
    private void initCache(final int sizeKb) {
        mCache = new LruCache<Integer, CachedBitmap>(sizeKb) {

            @Override
            protected void entryRemoved(final boolean evicted,
                    final Integer key, final CachedBitmap oldValue, final CachedBitmap newValue) {
                //Removed bitmaps are not recycled here
            }

            @Override
            protected int sizeOf(final Integer key, final CachedBitmap value) {
                return value.getSize() / 1024;
            }
        };
    }

    /**
     * Remove a task from the task list and notify all waiting threads if this
     * was the last task.
     *
     * @param task
     *            Task to remove
     */
    private void removeTask(final BitmapLoadingTask task) {
        synchronized(mTaskLock) {
            mTasks.remove(task);

            if (mTasks.isEmpty()) {
                //Notify all threads waiting for loading to complete
                mTaskLock.notifyAll();
            }
        }
    }

    /**
     * Small wrapper class for cached bitmaps.
     */
    private static class CachedBitmap {
        /**
         * Bitmap data
         */
        private Bitmap mBitmap;

        /**
         * Width of bitmap.
         * Set before the bitmap is decoded, so it is known while the bitmap is still loading.
         */
        private int mWidth;
        /**
         * Height of bitmap.
         * Set before the bitmap is decoded, so it is known while the bitmap is still loading.
         */
        private int mHeight;

        /**
         * Indicates if bitmaps is currently loading
         */
        private boolean mLoading;

        /**
         * Create a new empty CachedBitmap (normally used while preparing to load a bitmap)
         *
         * @param loading
         *            Current loading status
         */
        public CachedBitmap(final boolean loading) {
            mBitmap = null;
            mWidth = 0;
            mHeight = 0;
            mLoading = loading;
        }

        /**
         * Create a new CachedBitmap with an already loaded bitmap
         *
         * @param bitmap
         *            Cached bitmap
         */
        public CachedBitmap(final Bitmap bitmap) {
            mBitmap = bitmap;
            mWidth = bitmap.getWidth();
            mHeight = bitmap.getHeight();
            mLoading = false;
        }

        /**
         * Get the size of the cached bitmap.
         *
         * @return size in bytes (A8R8G8B8)
         */
        public int getSize() {
            return (mWidth * mHeight * 4);
        }
    }

    /**
     * Publish progress parameters for the loading task.
     */
    private static class TaskProgress {
        private int mResId;
        private Bitmap mBitmap;
        private Object mBatchTag;

        public TaskProgress(final int resId, final Bitmap bitmap, final Object batchTag) {
            mResId = resId;
            mBitmap = bitmap;
            mBatchTag = batchTag;
        }
    }

    /**
     * Result of the loading task.
     */
    private static class TaskResult {
        private SparseArray<Bitmap> mLoadedBitmaps;
        private Object mBatchTag;

        public TaskResult(final SparseArray<Bitmap> loadedBitmaps, final Object batchTag) {
            mLoadedBitmaps = loadedBitmaps;
            mBatchTag = batchTag;
        }
    }

    /**
     * Parameters for the loading task.
     */
    private static class TaskArguments {
        private Set<Integer> mResIds;
        private Object mBatchTag;
        private int mDensity;

        public TaskArguments(final Set<Integer> resIds, final Object batchTag, final int density) {
            mResIds = resIds;
            mBatchTag = batchTag;
            mDensity = density;
        }
    }

    /**
     * A task to fetch bitmaps in a background thread and store them in the cache.
     */
    private class BitmapLoadingTask extends AsyncTask<TaskArguments, TaskProgress, TaskResult> {

        @Override
        protected TaskResult doInBackground(final TaskArguments... loadTasks) {
            Set<Integer> resIds = loadTasks[0].mResIds;
            Object batchTag = loadTasks[0].mBatchTag;
            int targetDensity = loadTasks[0].mDensity;

            //Local storage for loaded result
            SparseArray<Bitmap> loadedBitmaps = new SparseArray<Bitmap>();
            //Local storage for the cached bitmaps to prevent multiple cache lookups
            SparseArray<CachedBitmap> cachedBitmaps = new SparseArray<CachedBitmap>();

            synchronized (mLock) {
                //Update the cache
                for (int resId : resIds) {
                    CachedBitmap cachedBitmap = new CachedBitmap(true);
                    cachedBitmaps.put(resId, cachedBitmap);
                    mCache.put(getId(resId), cachedBitmap);
                }
            }

            //Load all bitmaps
            for (int resId : resIds) {
                CachedBitmap cachedBitmap = cachedBitmaps.get(resId);
                int cacheId = getId(resId);
                Bitmap bitmap = null;

                //Check if canceled
                if (!isCancelled() && resId != 0) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();

                    //Set target density
                    if (targetDensity != -1) {
                        opts.inTargetDensity = targetDensity;
                    }

                    //Decode bounds to control cache size
                    decodeBounds(resId, opts);

                    int bitmapSize = (opts.outWidth * opts.outHeight * 4 / 1024);

                    if (bitmapSize > mCache.maxSize()) {
                        //If the bitmap is too large to fit in the cache
                        Log.w(TAG, "Bitmap was to large to fit in cache - bitmap: "
                                + bitmapSize
                                + " kB, cache: "
                                + mCache.maxSize() + " kB");
                    } else if (opts.outWidth > 0 && opts.outHeight > 0) {
                        //Save relative cache size for bitmap
                        if (reserveCacheSpace(cachedBitmap, cacheId, opts)) {
                            try {
                                opts.inJustDecodeBounds = false;
                                bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId, opts);
                            } catch (OutOfMemoryError oom) {
                                Log.w(TAG, "Failed to load bitmap - cache: " + mCache.size() + "/" + mCache.maxSize() + " kB", oom);
                            } catch (RuntimeException e) {
                                Log.w(TAG, "Failed to load bitmap", e);
                            }
                        }
                    }
                }

                //Update the cached bitmap and get a cached reference of the loaded bitmap
                bitmap = updateCachedBitmap(cachedBitmap, cacheId, bitmap);

                //Notify progress
                loadedBitmaps.put(resId, bitmap);

                if (!isCancelled()) {
                    publishProgress(new TaskProgress(resId, bitmap, batchTag));
                }
            }

            return new TaskResult(loadedBitmaps, batchTag);
        }

        @Override
        protected void onProgressUpdate(final TaskProgress... progress) {
            TaskProgress result = progress[0];

            //Notify the listeners
            synchronized(mListenerLock) {
                Iterator<WeakReference<BitmapManagerListener>> listenerItr =
                        mListeners.iterator();
                while (listenerItr.hasNext()) {
                    WeakReference<BitmapManagerListener> weakRef = listenerItr.next();
                    BitmapManagerListener listener = weakRef.get();

                    if (listener != null) {
                        listener.bitmapLoaded(result.mResId, result.mBitmap, result.mBatchTag);
                    } else {
                        //Remove old listeners
                        listenerItr.remove();
                    }
                }
            }
        }

        @Override
        protected void onCancelled(final TaskResult result) {
            onComplete(result);
        }

        @Override
        protected void onPostExecute(final TaskResult result) {
            onComplete(result);
        }

        /**
         * Shared method for cancel and complete
         *
         * @param result bitmaps loaded by this task
         */
        private void onComplete(final TaskResult result) {
            //Notify the listeners
            if (result != null) {
                synchronized(mListenerLock) {
                    Iterator<WeakReference<BitmapManagerListener>> listenerItr =
                            mListeners.iterator();
                    while (listenerItr.hasNext()) {
                        WeakReference<BitmapManagerListener> weakRef = listenerItr.next();
                        BitmapManagerListener listener = weakRef.get();

                        if (listener != null) {
                            listener.bitmapBatchLoaded(result.mLoadedBitmaps, result.mBatchTag,
                                    isCancelled());
                        } else {
                            //Remove old listeners
                            listenerItr.remove();
                        }
                    }
                }
            }

            //Remove task
            removeTask(this);
        }

        /**
         * Determine the bitmap boundaries to get appropriate cache size.
         *
         * @param resId
         *            ID of the bitmap asset
         * @param opts Options to update
         */
        private void decodeBounds(final int resId, final BitmapFactory.Options opts) {
            opts.inJustDecodeBounds = true;
            try {
                //Decode bitmap bounds
                BitmapFactory.decodeResource(mContext.getResources(), resId, opts);
                double scale = (double) opts.inTargetDensity / (double) opts.inDensity;
                opts.outWidth *= scale;
                opts.outHeight *= scale;
            } catch (RuntimeException e) {
                //Ignore, the bounds stay unknown and the bitmap is not loaded
                Log.w(TAG, "Failed to decode bitmap bounds", e);
            }
        }

        /**
         * Determine the bitmap size at render time (A8R8G8B8) and make sure
         * the cache can hold this bitmap.
         *
         * @param cachedBitmap
         *            Cache reference to update
         * @param cacheId
         *            Cache ID for the bitmap
         * @param opts
         *            Bitmap options for the bitmap to be loaded
         * @return True if enough space could be reserved
         */
        private boolean reserveCacheSpace(final CachedBitmap cachedBitmap, final int cacheId,
                final BitmapFactory.Options opts) {
            boolean success = false;
            synchronized (mLock) {
                if (cachedBitmap == mCache.get(cacheId)) {
                    //Remove from cache to update snapshot and resize in eviction queue
                    mCache.remove(cacheId);

                    //Save relative cache size for bitmap
                    cachedBitmap.mWidth = opts.outWidth;
                    cachedBitmap.mHeight = opts.outHeight;

                    mCache.put(cacheId, cachedBitmap);
                    success = true;
                }
            }

            return success;
        }

        /**
         * Replace a cached bitmap with a recently decoded bitmap.
         *
         * @param cachedBitmap
         *            Cache reference to update
         * @param cacheId
         *            Cache ID for the bitmap
         * @param bitmap
         *            Bitmap to store in the cache
         * @return Reference to the managed bitmap
         */
        private Bitmap updateCachedBitmap(final CachedBitmap cachedBitmap, final int cacheId,
                final Bitmap bitmap) {
            Bitmap managedBitmap;
            synchronized (mLock) {
                if (cachedBitmap != mCache.get(cacheId)) {
                    //Cache has been cleared, recycle the bitmap allocation
                    managedBitmap = null;
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                } else if (bitmap == null) {
                    //Could not load the bitmap
                    managedBitmap = null;
                    mCache.remove(cacheId);
                } else if (isCancelled()) {
                    //Release cache space
                    mCache.remove(cacheId);
                    //Recycle the bitmap allocation
                    bitmap.recycle();
                    //Clear reference
                    managedBitmap = null;
                } else {
                    //Store the loaded bitmap in the cache entry
                    managedBitmap = cachedBitmap.mBitmap = bitmap;
                }

                cachedBitmap.mLoading = false;
            }

            return managedBitmap;
        }
    }
}
