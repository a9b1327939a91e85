package com.LanmeRo.Best;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable
implements Runnable {

    private final PodcastActivity        owner;

    ShowTrackInfoErrorRunnable(
            PodcastActivity        owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
