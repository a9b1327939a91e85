/*
 * A Runnable bound to the outer Podcast_1620301634_5e839d8947 instance that removes dialog 3 and
 * shows a long toast with the unable_to_get_track_info string.
 */
package com.LanmeRo.Best;

import android.widget.Toast;

final class Podcast_1620301634_5e839d8947$18
    implements Runnable
{

    final Podcast_1620301634_5e839d8947 outer;

    Podcast_1620301634_5e839d8947$18(Podcast_1620301634_5e839d8947 podcast_1620301634_5e839d8947)
    {
        outer = podcast_1620301634_5e839d8947;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
