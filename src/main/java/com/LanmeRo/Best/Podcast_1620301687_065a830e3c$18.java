/*
 * Removes the outer object's dialog 3 and shows a long toast with the unable_to_get_track_info
 * text, using the outer object as the Context.
 */
package com.LanmeRo.Best;

import android.widget.Toast;

final class Podcast_1620301687_065a830e3c$18 implements Runnable
{
    private final Podcast_1620301687_065a830e3c outer;

    Podcast_1620301687_065a830e3c$18(Podcast_1620301687_065a830e3c outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
