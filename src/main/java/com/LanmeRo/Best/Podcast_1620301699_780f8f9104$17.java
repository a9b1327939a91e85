/*
 * A Runnable does the same dialog swap as the track-info callback, but with no TrackInfo: only the
 * item's title and description are used, and the other fields are blanked. Unlike the callback, it
 * calls access$4900 before the fields are set.
 */
package com.LanmeRo.Best;

final class Podcast_1620301699_780f8f9104$17 implements Runnable {
  final Podcast_1620301699_780f8f9104 this$0;
  final AudioItem item;
  
  Podcast_1620301699_780f8f9104$17(Podcast_1620301699_780f8f9104 activity, AudioItem audioitem) {
    this$0 = activity;
    this.item = audioitem;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Podcast_1620301699_780f8f9104.access$4700(this$0);
    Podcast_1620301699_780f8f9104.access$4900(this$0);
    this$0.infoTitle = item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoComment = "";
    this$0.infoDescription = item.description;
    Podcast_1620301699_780f8f9104.access$4500(this$0);
    this$0.trackInfoAvailable = true;
    this$0.showDialog(2);
  }

}
