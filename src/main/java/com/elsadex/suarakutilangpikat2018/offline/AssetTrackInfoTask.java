package com.elsadex.suarakutilangpikat2018.offline;

public class AssetTrackInfoTask extends TrackInfoTask<android.content.res.AssetFileDescriptor> {
    private final TrackMetadataCallback callback;
    public AssetTrackInfoTask(TrackMetadataCallback callback) { this.callback = callback; }
    @Override
    protected Object doInBackground(android.content.res.AssetFileDescriptor... sources) { return null; }
    @Override
    protected void onPostExecute(Object metadata) { callback.onMetadataRead((TrackMetadata) metadata); }
}
