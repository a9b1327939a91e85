/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * owner as its Context.
 */
package com.LanmeRo.Best;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
    final Podcast_1620301756_da886b5061 owner;

    UnableToGetTrackInfoRunnable(Podcast_1620301756_da886b5061 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
