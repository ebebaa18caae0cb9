/*
 * A flat list of states in three groups, for loading, expanding and saving, with UNKNOWN standing
 * apart.
 */
package com.elsadex.suarakutilangpikat2018.offline;

/**
 * What a playlist manager last did with its playlist; persisted by name in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
