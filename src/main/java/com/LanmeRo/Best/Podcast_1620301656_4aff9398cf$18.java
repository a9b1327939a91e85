/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * outer activity as the Context.
 */
package com.LanmeRo.Best;

import android.widget.Toast;

final class Podcast_1620301656_4aff9398cf$18 implements Runnable {
    final Podcast_1620301656_4aff9398cf this$0;

    Podcast_1620301656_4aff9398cf$18(Podcast_1620301656_4aff9398cf this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);

        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
