/*
 * Removes dialog 3 from the captured activity and shows a long toast saying track info could not
 * be fetched.
 */
package com.LanmeRo.Best;

import android.widget.Toast;

final class Podcast_1620301732_aa32000d44$18 implements Runnable {
    final Podcast_1620301732_aa32000d44 this$0;

    Podcast_1620301732_aa32000d44$18(Podcast_1620301732_aa32000d44 activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
