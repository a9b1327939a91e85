/*
 * A Runnable run when track info cannot be obtained. It closes dialog 3 and shows a long toast
 * saying so.
 */
package com.LanmeRo.Best;

import android.widget.Toast;

final class Podcast_1620301669_43dded26cb$18 implements Runnable
        {
    final Podcast_1620301669_43dded26cb outer;

    Podcast_1620301669_43dded26cb$18(Podcast_1620301669_43dded26cb outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
