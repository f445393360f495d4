/*
 * Mutable per-URI cache record; a new item is READY with progress 0, unpinned and without path.
 */
package com.belvevio;

/**
 * One URI's record in an AudioCacheMap. A null filePath means no file is known for the URI.
 */
public class CacheItem {
    public enum Status {
        /**
         * Cache files store these by name(), so renaming or removing a constant makes older files
         * unreadable.
         */
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public Status status = Status.READY;
    public int progress;
    public boolean pinned;
    public String filePath;

    /**
     * The item for a URI the cache doesn't know: no path, not pinned.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Field-by-field copy, which lets the map hand out snapshots.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.progress = progress;
        item.pinned = pinned;
        item.filePath = filePath;
        return item;
    }
}
