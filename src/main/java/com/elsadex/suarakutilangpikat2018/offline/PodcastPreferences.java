/*
 * Reads the PLAYER_TYPE string from that preferences file and maps it to a PlayerType by constant
 * name.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Player settings kept in the shared AudioActivity preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.elsadex.suarakutilangpikat2018.offline.AudioActivity", Context.MODE_PRIVATE);
        // A missing key gives STREAM; a stored name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
