package com.elsadex.suarakutilangpikat2018.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset through its descriptor, then closes the descriptor.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final TrackMetadataCallback callback;

    public AssetTrackInfoTask(TrackMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Runnable load(AssetFileDescriptor afd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackMetadata metadata;
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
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
        try {
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        final TrackMetadata trackInfo = metadata;
        return () -> callback.onMetadataRead(trackInfo);
    }
}
