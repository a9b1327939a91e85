/*
 * Runs when an item's track info cannot be read: it closes dialog 3 and shows a long toast with
 * the unable_to_get_track_info text.
 */
package com.LanmeRo.Best;

import android.widget.Toast;

final class Podcast_1620301762_12924d02fc$18 implements Runnable {
    private final Podcast_1620301762_12924d02fc owner;

    Podcast_1620301762_12924d02fc$18(Podcast_1620301762_12924d02fc owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed before the toast.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
