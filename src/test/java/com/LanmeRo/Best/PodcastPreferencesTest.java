package com.LanmeRo.Best;

import static org.junit.Assert.assertEquals;

import android.preference.ListPreference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    @SuppressWarnings("deprecation")
    public void playerTypeChosenOnTheSettingsScreenIsWhatTheScreensRead() {
        PodcastPreferences settings = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayerType(settings));

        ListPreference playerType = (ListPreference) settings.findPreference("player_type");
        playerType.setValue("DOWNLOAD");
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayerType(settings));
    }
}
