/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.LanmeRo.Best;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
  final Podcast_1620301751_35cb323d31 podcast;

  TrackInfoErrorToast(Podcast_1620301751_35cb323d31 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    podcast.removeDialog(3);

    Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
