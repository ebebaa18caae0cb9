package com.elsadex.suarakutilangpikat2018.offline;

public interface CacheListener {
    void onStatusChanged(String fileURI, CacheItem.CacheState status);
}
