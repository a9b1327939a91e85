/*
 * Removes dialog 3 from the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.LanmeRo.Best;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    private Podcast_1620301684_a9d051f485 owner;

    TrackInfoErrorRunnable(Podcast_1620301684_a9d051f485 owner) {this.owner = owner;}

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
