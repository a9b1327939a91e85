/*
 * A callback that removes dialog 3 and then fills the activity's track fields: title and url come
 * from the audio item, and artist, album and genre come from the received info, or are blank when
 * that info is null. The comment is always blanked. Unlike the fallback, it calls access$4900
 * after the fields are set, just before opening dialog 2.
 */
package com.LanmeRo.Best;

final class TrackInfoReceiver
    implements TrackInfoCallback {
    final AudioItem val$a;
    final PodcastActivity this$0;

    TrackInfoReceiver(PodcastActivity activity, AudioItem audioitem) {
        this$0 = activity;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        PodcastActivity.access$4700(this$0);
        this$0.trackTitle = val$a.title;
        if(trackinfo != null) {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackGenre = trackinfo.genre;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackUrl = val$a.url;
        PodcastActivity.access$4500(this$0);
        this$0.trackInfoShown = true;
        PodcastActivity.access$4900(this$0);
        this$0.showDialog(2);
    }
}
