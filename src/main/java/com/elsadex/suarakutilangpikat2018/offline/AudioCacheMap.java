/*
 * Keeps cache entries keyed by media URI in a HashMap and implements AudioCacheStore over it.
 * Writes go through item(), which creates a missing entry. Reads go through getItem(), which falls
 * back to the shared empty CacheItem and never adds one, so reading a URI never makes contains()
 * true. setStatus is the only setter that notifies the listener. writeToParcel and CREATOR must
 * stay in step field for field, because AudioCacheSaver and AudioCacheLoader use them as the file
 * format.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.elsadex.suarakutilangpikat2018.offline.CacheItem.CacheState;

import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries in memory. Setters add an entry that is not there yet. Parceling keeps the
 * entries but not the listener.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Cache files go to this folder of the temporary directory. On Android the app's process sets
     * java.io.tmpdir to the app's cache directory when it starts, so no Context is needed here.
     */
    private static final String CACHE_DIR =
            new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            // Entries are read in the exact order writeToParcel writes them: URI, path, cached
            // flag as an int, status name, part count, then one status name per part.
            final int size = in.readInt();
            for (int i = 0; i < size; i++) {
                final CacheItem item = new CacheItem();
                final String fileURI = in.readString();
                item.path = in.readString();
                item.cached = in.readInt() != 0;
                // Statuses are stored by enum name, so a file holding a name that no CacheState
                // has makes valueOf throw IllegalArgumentException. AudioCacheLoader reports that
                // as ERROR.
                item.state = CacheState.valueOf(in.readString());
                item.statuses = new CacheState[in.readInt()];
                for (int j = 0; j < item.statuses.length; j++) {
                    item.statuses[j] = CacheState.valueOf(in.readString());
                }
                // The item is put in directly rather than through setStatus, so no listener is
                // called while loading. The new map has no listener anyway.
                map.items.put(fileURI, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Keyed by the full URI string. HashMap iteration order decides the order in which
     * writeToParcel writes the entries.
     */
    private final HashMap<String, CacheItem> items = new HashMap<>();
    private CacheListener listener;

    /**
     * The entry for a URI, added if it is not there yet.
     */
    private CacheItem item(String fileURI) {
        CacheItem item = items.get(fileURI);
        if (item == null) {
            item = new CacheItem();
            items.put(fileURI, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fileURI) {
        final CacheItem item = items.get(fileURI);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return CACHE_DIR;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setItemCount(String fileURI, int count) {
        item(fileURI).setCount(count);
    }

    /**
     * An index past the item count raises the count to include it.
     */
    @Override
    public void setItemStatusAt(String fileURI, int index, CacheState status) {
        final CacheItem item = item(fileURI);
        // Example: with 2 statuses, index 4 grows the array to 5 and fills indexes 2 to 4 with
        // NONE, then sets index 4. A negative index throws ArrayIndexOutOfBoundsException.
        if (index >= item.statuses.length) {
            item.setCount(index + 1);
        }
        item.statuses[index] = status;
    }

    /**
     * The listener is called only when the status really changes.
     */
    @Override
    public void setStatus(String fileURI, CacheState status) {
        final CacheItem item = item(fileURI);
        // Identity comparison is enough for enum constants. Setting READY twice in a row calls the
        // listener once.
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStatusChanged(fileURI, status);
            }
        }
    }

    @Override
    public void setPath(String fileURI, String path) {
        item(fileURI).path = path;
    }

    @Override
    public void setCached(String fileURI, boolean cached) {
        item(fileURI).cached = cached;
    }

    @Override
    public boolean contains(String fileURI) {
        return items.containsKey(fileURI);
    }

    @Override
    public boolean isCached(String fileURI) {
        return getItem(fileURI).cached;
    }

    @Override
    public CacheState getStatus(String fileURI) {
        return getItem(fileURI).state;
    }

    @Override
    public String getPath(String fileURI) {
        return getItem(fileURI).path;
    }

    /**
     * The last path segment of the URI, which works for plain file paths and for URLs.
     */
    @Override
    public String getDisplayName(String fileURI) {
        final String name = Uri.parse(fileURI).getLastPathSegment();
        return name != null ? name : "";
    }

    /**
     * The name starts with a UUID made from the whole URI, so two URIs ending in the same file
     * name get different files, while the same URI always gets the same file.
     */
    @Override
    public String createPath(String fileURI) {
        final String id = UUID.nameUUIDFromBytes(fileURI.getBytes(Charset.forName("UTF-8"))).toString();
        return new File(CACHE_DIR, id + "-" + getDisplayName(fileURI)).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The count comes first so that CREATOR knows how many entries follow. The listener is not
        // written.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.cached ? 1 : 0);
            // item.state must be non-null here, or name() throws. Every CacheItem starts as NONE.
            out.writeString(item.state.name());
            out.writeInt(item.statuses.length);
            for (CacheState status : item.statuses) {
                out.writeString(status.name());
            }
        }
    }
}
