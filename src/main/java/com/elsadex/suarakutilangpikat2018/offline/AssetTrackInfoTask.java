/*
 * Reads track metadata from an asset descriptor for TrackInfoTask. load points a
 * MediaMetadataRetriever at the asset's byte range, hands the retriever and any setup failure to
 * reportTags, and closes the descriptor before returning the Runnable that reportTags built.
 */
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
        RuntimeException failure = null;
        try {
            // The offset and length are needed because an asset descriptor covers a slice of a
            // larger file. The bare file descriptor alone would read the wrong bytes.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (RuntimeException e) {
            // The retriever throws for a source it cannot read.
            failure = e;
        }
        // The failure is passed on rather than rethrown, so the descriptor below is still closed.
        Runnable report = reportTags(retriever, failure, callback);
        try {
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return report;
    }
}
