/*
 * Closes dialog 3 on the owning screen and shows a long toast saying the track info could not be
 * fetched.
 */
package com.LanmeRo.Best;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    private final Podcast_1620301641_bf1053bb67 outer;

    TrackInfoErrorRunnable(final Podcast_1620301641_bf1053bb67 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
