/*
 * Constant switches read through static methods. The private constructor keeps the class from
 * being instantiated.
 */
package com.elsadex.suarakutilangpikat2018.offline;

/**
 * The cache settings of this app. They are fixed: caching is on, cached flags are kept only while
 * their files exist, and queued items are not downloaded by themselves.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    public static boolean isEnabled() {
        return true;
    }

    public static boolean isAutoDeleteEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
