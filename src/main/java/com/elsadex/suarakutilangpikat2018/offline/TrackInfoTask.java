/*
 * Base for background metadata fetches built on AsyncTask. doInBackground hands the first
 * parameter to the subclass's load. load returns a Runnable that already holds the result, and
 * onPostExecute runs it on the main thread. reportTags is the shared step for
 * MediaMetadataRetriever sources: it reads the tags, releases the retriever and wraps the
 * callback.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common base of the track-info fetches, which a screen keeps in one field and cancels. A task
 * works out its report on a background thread, and the report runs on the main thread. A task
 * cancelled before then drops its report, so its listener hears nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Runnable> {

    @Override
    protected final Runnable doInBackground(P... sources) {
        // Only the first source is used, so execute must be given at least one.
        return load(sources[0]);
    }

    /**
     * Fetches the info of one source, off the main thread, and returns the listener calls that
     * report it.
     */
    protected abstract Runnable load(P source);

    @Override
    protected final void onPostExecute(Runnable report) {
        report.run();
    }

    /**
     * Reads the tags of the source the retriever was given, unless giving it failed, and releases
     * the retriever. The report hands the callback the tags, or null for an unreadable source.
     */
    static Runnable reportTags(MediaMetadataRetriever retriever, RuntimeException failure, final TrackMetadataCallback callback) {
        TrackMetadata metadata = null;
        // A non-null failure means giving the source to the retriever failed, so the report
        // carries null.
        if (failure == null) {
            try {
                metadata = new TrackMetadata(retriever);
            } catch (RuntimeException e) {
                // The retriever throws for a source it cannot read.
            }
        }
        // Releases the retriever whether or not reading worked. The retriever must not be used
        // after this call.
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Copied into a final local so the lambda can capture it.
        final TrackMetadata trackInfo = metadata;
        return () -> callback.onMetadataRead(trackInfo);
    }
}
