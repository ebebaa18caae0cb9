/*
 * Points a MediaMetadataRetriever at a URL, then passes it, together with any failure from that
 * step, to reportTags, whose Runnable load returns.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file through its URL.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    private final TrackMetadataCallback callback;

    public RemoteTrackInfoTask(TrackMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Runnable load(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        RuntimeException failure = null;
        try {
            // The form with headers is the one that takes an http(s) URL.
            retriever.setDataSource(url, new HashMap<String, String>());
        } catch (RuntimeException e) {
            // The retriever throws for a source it cannot read.
            failure = e;
        }
        // The failure is handed on rather than thrown, so a source that cannot be read still
        // reaches reportTags with the callback.
        return reportTags(retriever, failure, callback);
    }
}
