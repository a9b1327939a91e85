/*
 * Track-info callback for one AudioItem: it closes dialog 3, fills the activity's info fields from
 * the item and the returned TrackInfo, sets showingTrackInfo and opens dialog 2.
 */
package com.LanmeRo.Best;

final class PodcastActivity$16
  implements TrackInfoCallback
{
  final PodcastActivity activity;
  final AudioItem item;

  PodcastActivity$16(PodcastActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    PodcastActivity.access$4700(this.activity);
    this.activity.infoTitle = this.item.title;
    // A null TrackInfo blanks artist, album and year rather than leaving the previous item's
    // values in place.
    if (trackInfo != null)
    {
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
      this.activity.infoYear = trackInfo.year;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
    }
    // Shoutcast is blanked on both paths.
    this.activity.infoShoutcast = "";
    this.activity.infoDescription = this.item.description;
    PodcastActivity.access$4500(this.activity);
    this.activity.showingTrackInfo = true;
    PodcastActivity.access$4900(this.activity);
    this.activity.showDialog(2);
  }
}
