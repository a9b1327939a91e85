/*
 * Closes dialog 3 and shows a long toast saying the track info could not be got; it sets no fields
 * and opens no info dialog.
 */
package com.LanmeRo.Best;

import android.widget.Toast;

final class TrackInfoNoItemRunnable
implements Runnable {

    private final Podcast_1620301660_3009ac8e84        owner;

    TrackInfoNoItemRunnable(
            Podcast_1620301660_3009ac8e84        owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
