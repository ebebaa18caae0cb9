/*
 * Fetches a live stream's listener figures and station name on the TrackInfoTask background
 * thread. load makes two blocking HTTP requests, one after the other: it reads the statistics
 * page, then sends a HEAD request for the name. It then parses six comma-separated numbers into a
 * new ShoutcastInfo. The result is always a Runnable that TrackInfoTask runs on the main thread.
 * It calls onShoutcastInfo on success, or goes through fail, which calls onError and then
 * onShoutcastInfo with the empty info.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the listener statistics of a live stream's server. They come from the SHOUTcast-style page
 * /7.html on the stream's host and port, whose body holds
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * The station name comes from the icy-name header of a HEAD request for the stream, which reads
 * the headers without tuning in.
 */
public class TrackInfoLoader extends TrackInfoTask<String> {

    /**
     * Called on the main thread. A failure calls onError, then onShoutcastInfo with
     * ShoutcastInfo.empty().
     */
    public interface Listener {

        void onShoutcastInfo(ShoutcastInfo shoutcastInfo);

        /**
         * errorCode is -1 when the server cannot be reached or read, -3 when its statistics page
         * does not hold the figures.
         */
        void onError(String htmlFormattedErrorMessage, int errorCode);
    }

    /**
     * Applies separately to connecting and to reading, for each of the two requests, so a slow
     * server can hold the task for tens of seconds.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private final Listener listener;

    public TrackInfoLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Runnable load(String streamUrl) {
        URL statistics;
        String page;
        String stationName;
        try {
            // A malformed URL throws MalformedURLException, which is an IOException, so it ends in
            // the -1 error as well.
            URL stream = new URL(streamUrl);
            statistics = new URL(stream, "/7.html");
            page = read(statistics);
            // Runs only after the page was read. A failure here also discards the figures already
            // read.
            stationName = stationName(stream);
        } catch (IOException e) {
            return fail("Cannot read the statistics of <b>" + TextUtils.htmlEncode(streamUrl) + "</b>:<br>"
                    + TextUtils.htmlEncode(String.valueOf(e)), -1);
        }
        // The figures are the page's text without its tags. The song title may hold commas, so
        // it is left as the last, unread field.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        final ShoutcastInfo info = new ShoutcastInfo(stationName);
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return fail("Unexpected statistics from <b>" + TextUtils.htmlEncode(statistics.toString()) + "</b>:<br>"
                    + TextUtils.htmlEncode(page), -3);
        }
        // Runs later, on the main thread, through TrackInfoTask.onPostExecute.
        return () -> listener.onShoutcastInfo(info);
    }

    /**
     * Reports the error, then the empty info, so the screen still shows the item's own info.
     */
    private Runnable fail(final String htmlMessage, final int errorCode) {
        // Both calls are deferred into the Runnable, so a cancelled task reports neither.
        return () -> {
            listener.onError(htmlMessage, errorCode);
            listener.onShoutcastInfo(ShoutcastInfo.empty());
        };
    }

    /**
     * Returns the body of the statistics page.
     */
    private static String read(URL statistics) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) statistics.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // A SHOUTcast v1 server sends the page only to a browser, and the stream to anyone else.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // Reads to the end of the stream, so the whole body is held in memory.
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            return body.toString("UTF-8");
        } finally {
            // Runs on success and on failure, so neither request's connection stays open.
            connection.disconnect();
        }
    }

    /**
     * Returns the stream's icy-name header, or "" when it has none.
     */
    private static String stationName(URL stream) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) stream.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setRequestMethod("HEAD");
        try {
            // Sends the HEAD request and waits for the headers. The status is not checked, so an
            // error reply still has its icy-name read.
            connection.getResponseCode();
            String name = connection.getHeaderField("icy-name");
            return name != null ? name : "";
        } finally {
            connection.disconnect();
        }
    }
}
