/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, using the
 * captured podcast object as its context.
 */
package com.LanmeRo.Best;

import android.widget.Toast;

final class Podcast_1620301742_6ad5af8c0e$18 implements Runnable
{
    @Override
    public final void run()
    {
        podcast.removeDialog(3);

        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }


    Podcast_1620301742_6ad5af8c0e$18(Podcast_1620301742_6ad5af8c0e podcast_1620301742_6ad5af8c0e)
    {
        podcast = podcast_1620301742_6ad5af8c0e;
    }

    final Podcast_1620301742_6ad5af8c0e podcast;
}
