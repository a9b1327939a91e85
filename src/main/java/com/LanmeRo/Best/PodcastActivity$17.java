/*
 * Runnable that opens dialog 2 for one AudioItem with only its title and description, blanking
 * artist, album, year and shoutcast; dialog 3 is closed first.
 */
package com.LanmeRo.Best;

final class PodcastActivity$17
  implements Runnable
{
  final PodcastActivity activity;
  final AudioItem item;

  PodcastActivity$17(PodcastActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    PodcastActivity.access$4700(this.activity);
    // Unlike the TrackInfo callback, access$4900 runs here before the fields are filled and before
    // showingTrackInfo is set.
    PodcastActivity.access$4900(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoShoutcast = "";
    this.activity.infoDescription = this.item.description;
    PodcastActivity.access$4500(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
