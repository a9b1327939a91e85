/*
 * Takes the track info delivered for one AudioItem, copies it into the podcast's track-info
 * fields, refreshes the views and shows dialog 2. Title and description always come from the item
 * itself, not from trackInfo.
 */
package com.LanmeRo.Best;

final class TrackInfoCallbackHandler implements TrackInfoCallback
{
  final AudioItem item;
  final Podcast_1620301751_35cb323d31 podcast;

  TrackInfoCallbackHandler(Podcast_1620301751_35cb323d31 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    podcast.removeDialog(3);

    Podcast_1620301751_35cb323d31.resetTrackInfo(podcast);

    podcast.trackInfoTitle = item.title;
    // A null trackInfo still opens the dialog: artist, album and year are set to empty strings,
    // and the item's title and description are still shown.
    if (trackInfo != null)
    {
      podcast.trackInfoArtist = trackInfo.artist;
      podcast.trackInfoAlbum = trackInfo.album;
      podcast.trackInfoYear = trackInfo.year;
    }
    else
    {
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
    }
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;

    Podcast_1620301751_35cb323d31.refreshTrackInfoViews(podcast);

    podcast.trackInfoShowing = true;

    Podcast_1620301751_35cb323d31.startRefreshAnimation(podcast);
    podcast.showDialog(2);
  }
}
