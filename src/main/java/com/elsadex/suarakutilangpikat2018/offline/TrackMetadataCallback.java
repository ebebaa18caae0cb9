package com.elsadex.suarakutilangpikat2018.offline;

/**
 * Receives the tags read by AssetTrackInfoTask or RemoteTrackInfoTask, on the main thread.
 */
public interface TrackMetadataCallback {

    /**
     * trackInfo is null when the file cannot be read.
     */
    void onMetadataRead(TrackMetadata trackInfo);
}
