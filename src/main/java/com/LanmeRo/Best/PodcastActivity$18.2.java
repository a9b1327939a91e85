/*
 * Reports a failed track-info load by closing dialog 3 and showing a long toast with the
 * unable_to_get_track_info message.
 */
package com.LanmeRo.Best;

import android.widget.Toast;

final class PodcastActivity$18 implements Runnable {
    final PodcastActivity this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Dismisses dialog 3 first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    PodcastActivity$18(PodcastActivity podcastActivity) {
        this$0 = podcastActivity;
    }
}
