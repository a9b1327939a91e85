/*
 * Download listener for one AudioItem: it forwards each result, with that item, to its
 * PodcastActivity, and keeps the message of status codes -3 or -1 in lastDownloadError.
 */
package com.LanmeRo.Best;

final class PodcastActivity$15
  implements StreamInfoTask.DownloadListener
{
  final PodcastActivity activity;
  final AudioItem item;

  PodcastActivity$15(PodcastActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(DownloadResult result)
  {
    PodcastActivity.access$2700(this.activity, this.item, result);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    if (code == -3 || code == -1)
      this.activity.lastDownloadError = message;
  }
}
