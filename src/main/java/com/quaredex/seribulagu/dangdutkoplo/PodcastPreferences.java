/*
 * Reads the user's player type from the default shared preferences.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's playback settings, read from the default shared preferences.
 */
public class PodcastPreferences {

    private static final String PREF_PLAYER_TYPE = "playerType";

    /**
     * The player type stored by name, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // valueOf throws IllegalArgumentException if the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(prefs.getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
