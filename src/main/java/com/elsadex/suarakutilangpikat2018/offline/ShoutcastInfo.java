/*
 * Holds one reading of a stream server's figures. TrackInfoLoader sets the station name when it
 * builds the instance and then fills the public fields one by one.
 */
package com.elsadex.suarakutilangpikat2018.offline;

/**
 * The listener figures of a live stream's server and the station name the stream announces. The
 * shared empty() instance stands for no data.
 */
public class ShoutcastInfo {

    /**
     * Its figures all stay 0, so online reads as down, and its name is "".
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    /**
     * Non-zero when the stream is up.
     */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /**
     * In kbit/s.
     */
    public int bitrate;
    private final String stationName;

    ShoutcastInfo(String stationName) {
        this.stationName = stationName;
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * "" when the stream names no station.
     */
    public String stationName() {
        return stationName;
    }
}
