package com.elsadex.suarakutilangpikat2018.offline;

public class RemoteTrackInfoTask extends TrackInfoTask<String> {
    private final TrackMetadataCallback callback;
    public RemoteTrackInfoTask(TrackMetadataCallback callback) { this.callback = callback; }
    @Override
    protected Object doInBackground(String... sources) { return null; }
    @Override
    protected void onPostExecute(Object metadata) { callback.onMetadataRead((TrackMetadata) metadata); }
}
