package com.elsadex.suarakutilangpikat2018.offline;

public class CacheItem {
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }
    private static final CacheItem EMPTY = new CacheItem();
    public boolean cached;
    public CacheState state = CacheState.NONE;
    static CacheItem empty() { return EMPTY; }
}
