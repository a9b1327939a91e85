package com.LanmeRo.Best;

import android.widget.Toast;

final class Podcast_1620301746_6dc4475f6c$18
    implements Runnable
{

    final Podcast_1620301746_6dc4475f6c this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed first so the toast is not left behind it.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Podcast_1620301746_6dc4475f6c$18(Podcast_1620301746_6dc4475f6c activity)
    {
        this$0 = activity;
    }
}
