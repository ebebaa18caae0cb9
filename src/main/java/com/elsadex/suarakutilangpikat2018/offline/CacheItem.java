/*
 * The mutable fields of one cache entry, which AudioCacheMap creates, edits and parcels. The
 * fields start as NONE, an empty path and no parts, so a new entry reads the same as an empty one.
 * setCount is package-private and reached through the store's setters.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import java.util.Arrays;

/**
 * One cache entry: where the file goes, whether it is there, the entry's status and the statuses of
 * its parts.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean      cached;
    public CacheState   state = CacheState.NONE;
    public String       path = "";
    /**
     * One status per part. The array length is the item count.
     */
    public CacheState[] statuses = new CacheState[0];

    /**
     * The shared entry handed out for URIs that have none. It is never stored in a map.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    /**
     * Resize the part statuses. New parts start as NONE.
     */
    final void setCount(int count) {
        final int oldCount = statuses.length;
        // Example: from 2 statuses, setCount(4) keeps both and sets indexes 2 and 3 to NONE, while
        // setCount(1) drops the second. A negative count throws.
        statuses = Arrays.copyOf(statuses, count);
        for (int i = oldCount; i < count; i++) {
            statuses[i] = CacheState.NONE;
        }
    }
}
