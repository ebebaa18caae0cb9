package com.elsadex.suarakutilangpikat2018.offline;

public class TrackMetadata {
    public String title = "", artist = "", album = "", year = "", description = "";
}
