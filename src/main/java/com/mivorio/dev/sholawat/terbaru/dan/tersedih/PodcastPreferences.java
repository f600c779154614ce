/*
 * Reads player settings from a private SharedPreferences file; getPlayerType parses the stored
 * name and falls back to STREAM when nothing is stored.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.content.Context;

/**
 * The player settings, kept in SharedPreferences.
 */
public final class PodcastPreferences {
    private static final String NAME = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PodcastPreferences";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
