package com.elsadex.suarakutilangpikat2018.offline;

public interface TrackMetadataCallback {
    void onMetadataRead(TrackMetadata trackInfo);
}
