package com.LanmeRo.Best;

/**
 * Download listener that passes its results on to {@link Podcast_1620301751_35cb323d31}.
 */
final class AudioLoadListener implements StreamInfoTask.DownloadListener
{
  final AudioItem item;
  final Podcast_1620301751_35cb323d31 podcast;

  AudioLoadListener(Podcast_1620301751_35cb323d31 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onResult(DownloadResult result)
  {
    // Each listener is bound to one item, so results reach the podcast paired with the item that
    // asked for them.
    podcast.showTrackInfo(item, result);
  }

  @Override
  public final void onResponse(String content, int statusCode)
  {
    // Keep the content of a failed response.
    if (statusCode == -3 || statusCode == -1)
    {
      podcast.lastBadHtml = content;
    }
  }
}
