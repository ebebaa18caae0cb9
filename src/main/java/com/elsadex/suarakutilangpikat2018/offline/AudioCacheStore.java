/*
 * The cache-entry store that AudioCacheMap implements. It offers setters keyed by media URI,
 * getters that still answer for URIs with no entry, and the naming of cache files. Callers read an
 * entry's status, cached flag, path and per-part statuses by URI, and learn of status changes
 * through the listener.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import com.elsadex.suarakutilangpikat2018.offline.CacheItem.CacheState;

/**
 * Cache entries by media URI, and the cache directory their files go to.
 */
public interface AudioCacheStore {

    /**
     * @return The entry for the URI, or CacheItem.empty() if there is none.
     */
    CacheItem getItem(String fileURI);

    String getCacheDirPath();

    /**
     * The listener is told of every status change.
     */
    void setListener(CacheListener listener);

    /**
     * Sets how many parts the entry has; there is one status per part.
     */
    void setItemCount(String fileURI, int count);

    void setItemStatusAt(String fileURI, int index, CacheState status);

    void setStatus(String fileURI, CacheState status);

    void setPath(String fileURI, String path);

    void setCached(String fileURI, boolean cached);

    boolean contains(String fileURI);

    boolean isCached(String fileURI);

    CacheState getStatus(String fileURI);

    String getPath(String fileURI);

    /**
     * @return The file name the URI ends with.
     */
    String getDisplayName(String fileURI);

    /**
     * @return A path in the cache directory that belongs to this URI alone.
     */
    String createPath(String fileURI);
}
