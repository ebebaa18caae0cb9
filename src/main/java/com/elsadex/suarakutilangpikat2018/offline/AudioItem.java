/*
 * Describes one playlist track and carries it between components as a Parcelable. Type.parse maps
 * the track-type strings onto the enum. isAsset, isRemote and showsUri let callers choose how to
 * open or show a track; AudioService opens assets from the playlist folder and everything else by
 * URL. Two items count as the same when they share uri and title, not when they are the same
 * object.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path under the playlist's folder, or an http(s) URL
 * for remote files and live streams. The type is parsed from the *_track_types arrays.
 */
public class AudioItem implements Parcelable {

    /**
     * The track kinds the *_track_types arrays name: "asset", "remote", "live_stream" and
     * "playlist", an asset file that lists tracks and is expanded by the playlist manager.
     */
    public enum Type {
        ASSET, REMOTE, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Unknown or empty names count as assets.
         */
        static Type parse(String name) {
            for (Type type : values()) {
                // Matching ignores case, so "Remote" and "REMOTE" both give REMOTE. A null name
                // matches nothing and falls through to ASSET.
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    /**
     * Built with empty strings rather than nulls, so matchesItem and writeToParcel work on it.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title;
    public String uri;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public Type type;

    public AudioItem(String title, String uri, String description, Type type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Remote files and live streams are both fetched by URL.
     */
    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.LIVE_STREAM;
    }

    /**
     * A live stream is shared with its URL, so the listener can tune in.
     */
    public boolean showsUri() {
        return type.isLiveStream();
    }

    /**
     * Two items are the same when both exist and share uri and title.
     */
    static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && a.matchesItem(b);
    }

    public boolean matchesItem(AudioItem other) {
        // Example: two items with uri a.mp3 and titles X and Y differ. Description, artist and
        // type are ignored. This item's uri and title must be non-null.
        return other != null && uri.equals(other.uri) && title.equals(other.title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match createFromParcel: title, uri, description, artist, album,
        // year, then the type name. type must be non-null, or name() throws.
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the three reads fill title, uri and
            // description in the order they were written. type stays null until the last read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // Uses the exact valueOf, unlike Type.parse, since the name always comes from
            // type.name() in writeToParcel.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
