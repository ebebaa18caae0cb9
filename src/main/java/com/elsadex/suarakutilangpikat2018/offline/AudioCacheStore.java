package com.elsadex.suarakutilangpikat2018.offline;

import com.elsadex.suarakutilangpikat2018.offline.CacheItem.CacheState;

public interface AudioCacheStore {
    CacheItem getItem(String fileURI);
    String getCacheDirPath();
    void setListener(CacheListener listener);
    void setItemCount(String fileURI, int count);
    void setItemStatusAt(String fileURI, int index, CacheState status);
    void setStatus(String fileURI, CacheState status);
    void setPath(String fileURI, String path);
    void setCached(String fileURI, boolean cached);
    boolean contains(String fileURI);
    boolean isCached(String fileURI);
    CacheState getStatus(String fileURI);
    String getPath(String fileURI);
    String getDisplayName(String fileURI);
    String createPath(String fileURI);
}
