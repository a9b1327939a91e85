/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * without opening dialog 2.
 */
package com.LanmeRo.Best;

import android.widget.Toast;

final class Podcast_1620301713_2532af2b10$18 implements Runnable {

    final Podcast_1620301713_2532af2b10 activity;

    Podcast_1620301713_2532af2b10$18(Podcast_1620301713_2532af2b10 podcast_1620301713_2532af2b10) {
        this.activity = podcast_1620301713_2532af2b10;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
