package com.elsadex.suarakutilangpikat2018.offline;

public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
    public int online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    static ShoutcastInfo empty() { return EMPTY; }
    public String stationName() { return ""; }
}
