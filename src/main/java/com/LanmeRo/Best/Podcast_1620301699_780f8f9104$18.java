/*
 * A Runnable, bound to the activity, removes dialog 3 and then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.LanmeRo.Best;

import android.widget.Toast;

final class Podcast_1620301699_780f8f9104$18 implements Runnable {
  final Podcast_1620301699_780f8f9104 this$0;
  
  Podcast_1620301699_780f8f9104$18(Podcast_1620301699_780f8f9104 activity) {
    this$0 = activity;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    // The dialog removed above is not replaced.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
