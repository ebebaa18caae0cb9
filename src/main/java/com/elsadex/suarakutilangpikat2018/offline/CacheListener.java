/*
 * Callback that AudioCacheMap.setStatus calls with the URI and the new state, only when the state
 * differs from the old one.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import com.elsadex.suarakutilangpikat2018.offline.CacheItem.CacheState;

/**
 * Told of each status change of a cache entry.
 */
public interface CacheListener {

    void onStatusChanged(String fileURI, CacheState status);
}
