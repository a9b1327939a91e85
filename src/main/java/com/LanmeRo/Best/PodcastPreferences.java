package com.LanmeRo.Best;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The settings screen (res/xml/podcast_preferences.xml): how remote episodes are played. The
 * screens read the setting with getPlayerType on every onStart.
 */
public class PodcastPreferences extends PreferenceActivity {

    static final String KEY_PLAYER_TYPE = "player_type";

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.preferences_title);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /** The stored player type; STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        String value = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(value);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
