/*
 * Runnable that shows dialog 2 for one item with only its title and description. Artist, album,
 * year and shoutcast are left empty.
 */
package com.LanmeRo.Best;

final class TrackInfoUpdater implements Runnable
{
  final AudioItem item;
  final Podcast_1620301751_35cb323d31 podcast;

  TrackInfoUpdater(Podcast_1620301751_35cb323d31 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    podcast.removeDialog(3);

    Podcast_1620301751_35cb323d31.resetTrackInfo(podcast);

    // Unlike TrackInfoCallbackHandler, this starts the refresh animation before the fields are
    // filled, not just before the dialog is shown.
    Podcast_1620301751_35cb323d31.startRefreshAnimation(podcast);

    podcast.trackInfoTitle = item.title;
    podcast.trackInfoArtist = "";
    podcast.trackInfoAlbum = "";
    podcast.trackInfoYear = "";
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;

    Podcast_1620301751_35cb323d31.refreshTrackInfoViews(podcast);

    podcast.trackInfoShowing = true;

    podcast.showDialog(2);
  }
}
