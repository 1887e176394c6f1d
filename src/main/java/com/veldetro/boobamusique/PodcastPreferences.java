/*
 * Reads the chosen player type back from the private preferences named after AudioActivity. A
 * missing value gives STREAM's name, and a stored name that PlayerType no longer has makes valueOf
 * throw, which also falls back to STREAM.
 */
package com.veldetro.boobamusique;

import android.content.Context;

/**
 * Player settings. The player type is stored by name in the app preferences; STREAM is the
 * default and the only type there is.
 */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    public static PlayerType getPlayerType(Context context)
    {
        String name = context.getSharedPreferences("com.veldetro.boobamusique.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
