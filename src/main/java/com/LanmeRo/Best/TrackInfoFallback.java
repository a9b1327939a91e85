/*
 * A Runnable that removes dialog 3 and calls access$4700 and access$4900. It then fills the
 * activity's track fields from the audio item alone, with title and url set and artist, album,
 * genre and comment blank, before calling access$4500, marking track info shown and opening dialog
 * 2.
 */
package com.LanmeRo.Best;

final class TrackInfoFallback
    implements Runnable {
    final AudioItem val$a;
    final PodcastActivity this$0;

    TrackInfoFallback(PodcastActivity activity, AudioItem audioitem) {
        this$0 = activity;
        val$a = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        PodcastActivity.access$4700(this$0);
        PodcastActivity.access$4900(this$0);
        this$0.trackTitle = val$a.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackUrl = val$a.url;
        PodcastActivity.access$4500(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }
}
