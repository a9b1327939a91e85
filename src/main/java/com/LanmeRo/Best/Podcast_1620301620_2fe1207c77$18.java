/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.LanmeRo.Best;

import android.widget.Toast;

final class Podcast_1620301620_2fe1207c77$18
    implements Runnable
{
    final Podcast_1620301620_2fe1207c77 activity;

    Podcast_1620301620_2fe1207c77$18(Podcast_1620301620_2fe1207c77 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
