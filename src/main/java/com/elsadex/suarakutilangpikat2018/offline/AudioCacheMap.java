package com.elsadex.suarakutilangpikat2018.offline;

import android.os.Parcel;
import android.os.Parcelable;

import com.elsadex.suarakutilangpikat2018.offline.CacheItem.CacheState;

import java.util.HashMap;
import java.util.Map;

public class AudioCacheMap implements AudioCacheStore, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();
    private final Map<String, CacheItem> items = new HashMap<>();
    private CacheListener listener;
    private CacheItem item(String uri) { CacheItem i = items.get(uri); if (i == null) { i = new CacheItem(); items.put(uri, i); } return i; }
    public CacheItem getItem(String uri) { CacheItem i = items.get(uri); return i != null ? i : CacheItem.empty(); }
    public String getCacheDirPath() { return ""; }
    public void setListener(CacheListener listener) { this.listener = listener; }
    public void setItemCount(String uri, int count) { }
    public void setItemStatusAt(String uri, int index, CacheState status) { }
    public void setStatus(String uri, CacheState status) { item(uri).state = status; if (listener != null) listener.onStatusChanged(uri, status); }
    public void setPath(String uri, String path) { }
    public void setCached(String uri, boolean cached) { item(uri).cached = cached; }
    public boolean contains(String uri) { return items.containsKey(uri); }
    public boolean isCached(String uri) { return getItem(uri).cached; }
    public CacheState getStatus(String uri) { return getItem(uri).state; }
    public String getPath(String uri) { return ""; }
    public String getDisplayName(String uri) { return ""; }
    public String createPath(String uri) { return ""; }
    public int describeContents() { return 0; }
    public void writeToParcel(Parcel out, int flags) { }
    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        public AudioCacheMap createFromParcel(Parcel in) { return new AudioCacheMap(); }
        public AudioCacheMap[] newArray(int size) { return new AudioCacheMap[size]; }
    };
}
