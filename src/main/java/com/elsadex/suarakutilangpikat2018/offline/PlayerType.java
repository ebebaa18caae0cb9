/*
 * One constant, STREAM, which PodcastPreferences also uses as its default.
 */
package com.elsadex.suarakutilangpikat2018.offline;

/**
 * How the player gets its audio. Tracks are streamed from their source.
 */
public enum PlayerType {
    STREAM
}
