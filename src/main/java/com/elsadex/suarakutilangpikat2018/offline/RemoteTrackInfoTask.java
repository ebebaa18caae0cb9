package com.elsadex.suarakutilangpikat2018.offline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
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
        TrackMetadata metadata;
        try {
            // The form with headers is the one that takes an http(s) URL.
            retriever.setDataSource(url, new HashMap<String, String>());
            metadata = new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            // The retriever throws for a source it cannot read.
            metadata = null;
        }
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        final TrackMetadata trackInfo = metadata;
        return () -> callback.onMetadataRead(trackInfo);
    }
}
