/*
 * A track-info callback fills the activity's info fields from the item, and from the TrackInfo
 * when one is given. A null TrackInfo leaves artist, album and genre empty. It removes dialog 3
 * and calls access$4700 first, sets the fields, then calls access$4500 and access$4900 before
 * showing dialog 2. The dialog is shown last, so it sees the finished fields.
 */
package com.LanmeRo.Best;

final class Podcast_1620301699_780f8f9104$16 implements TrackInfoCallback {
  final Podcast_1620301699_780f8f9104 this$0;
  final AudioItem item;

  Podcast_1620301699_780f8f9104$16(Podcast_1620301699_780f8f9104 activity, AudioItem audioitem) {
    this$0 = activity;
    this.item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    this$0.removeDialog(3);
    Podcast_1620301699_780f8f9104.access$4700(this$0);
    this$0.infoTitle = item.title;
    if (trackinfo != null)
    {
      this$0.infoArtist = trackinfo.artist;
      this$0.infoAlbum = trackinfo.album;
      this$0.infoGenre = trackinfo.genre;
    } else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoGenre = "";
    }
    this$0.infoComment = "";
    this$0.infoDescription = item.description;
    Podcast_1620301699_780f8f9104.access$4500(this$0);
    this$0.trackInfoAvailable = true;
    Podcast_1620301699_780f8f9104.access$4900(this$0);
    this$0.showDialog(2);
  }
}
