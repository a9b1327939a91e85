/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.LanmeRo.Best;

import android.widget.Toast;

final class PodcastActivity$18
  implements Runnable
{
  final PodcastActivity activity;

  PodcastActivity$18(PodcastActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is closed first.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
