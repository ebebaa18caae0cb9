package com.elsadex.suarakutilangpikat2018.offline;

public final class CacheSettings {
    static boolean isEnabled() { return true; }
    static boolean isAutoDeleteEnabled() { return true; }
    static boolean isAutoDownloadEnabled() { return false; }
}
