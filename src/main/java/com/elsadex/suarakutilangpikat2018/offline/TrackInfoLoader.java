package com.elsadex.suarakutilangpikat2018.offline;

public class TrackInfoLoader extends TrackInfoTask<String> {
    public interface Listener {
        void onShoutcastInfo(ShoutcastInfo shoutcastInfo);
        void onError(String htmlFormattedErrorMessage, int errorCode);
    }
    private final Listener listener;
    public TrackInfoLoader(Listener listener) { this.listener = listener; }
    @Override
    protected Object doInBackground(String... urls) { return ShoutcastInfo.empty(); }
    @Override
    protected void onPostExecute(Object info) { listener.onShoutcastInfo((ShoutcastInfo) info); }
}
