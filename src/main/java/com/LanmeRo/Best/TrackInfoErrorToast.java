/*
 * A Runnable that removes dialog 3 from the activity and then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.LanmeRo.Best;

import android.widget.Toast;

final class TrackInfoErrorToast
    implements Runnable {
    final PodcastActivity this$0;

    TrackInfoErrorToast(PodcastActivity activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
