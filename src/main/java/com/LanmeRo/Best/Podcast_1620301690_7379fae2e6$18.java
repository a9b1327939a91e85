/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.LanmeRo.Best;

import android.widget.Toast;

final class Podcast_1620301690_7379fae2e6$18 implements Runnable {
    final Podcast_1620301690_7379fae2e6 this$0;

    Podcast_1620301690_7379fae2e6$18(Podcast_1620301690_7379fae2e6 podcast) {
        this.this$0 = podcast;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The progress dialog is removed first.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
