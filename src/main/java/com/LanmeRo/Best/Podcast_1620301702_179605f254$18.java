/*
 * Handles the failure path: it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message, using the podcast object as the Context.
 */
package com.LanmeRo.Best;

import android.widget.Toast;

final class Podcast_1620301702_179605f254$18 implements Runnable {
    final Podcast_1620301702_179605f254 podcast;

    Podcast_1620301702_179605f254$18(Podcast_1620301702_179605f254 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
