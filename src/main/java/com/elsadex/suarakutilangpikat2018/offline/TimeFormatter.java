/*
 * Formats a millisecond count as minutes and zero-padded seconds, with no hours field.
 */
package com.elsadex.suarakutilangpikat2018.offline;

/**
 * Formats a time in milliseconds as minutes and seconds, for example 65000 as "1:05".
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Negative input clamps to 0, so -500 gives "0:00". Division truncates, so 59999 gives
        // "0:59".
        int seconds = Math.max(millis, 0) / 1000;
        return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
    }
}
