/*
 * Removes dialog 3 from the podcast and shows a long toast saying the track info could not be got.
 */
package com.LanmeRo.Best;

import android.widget.Toast;

final class Podcast_1620301709_e646f9a298$18 implements Runnable {
    final Podcast_1620301709_e646f9a298 podcast;

    Podcast_1620301709_e646f9a298$18(Podcast_1620301709_e646f9a298 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
