/*
 * Holds the title, artist, album and year tags of an audio file. The package-private constructor
 * reads them from a MediaMetadataRetriever that already has its source. The public constructor
 * leaves every field "", so callers never have to check for null.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file as MediaMetadataRetriever reads them. A missing tag is "".
 */
public class TrackMetadata {

    /**
     * These initial values also serve the public constructor.
     */
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    /**
     * Always "": MediaMetadataRetriever has no comment or description key, and none of its keys
     * (genre, composer, writer, ...) describes a track, so the screens show the item's own
     * description instead.
     */
    public String description = "";

    /**
     * No tags: every field is "".
     */
    public TrackMetadata() {
    }

    /**
     * Reads the tags of the source the retriever was given.
     */
    TrackMetadata(MediaMetadataRetriever retriever) {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata returns null for a missing tag, which becomes "".
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
