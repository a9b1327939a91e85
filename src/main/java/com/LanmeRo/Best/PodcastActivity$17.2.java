/*
 * Shows track info for an audio item when there is no lookup result. It closes dialog 3, takes
 * title and description from the item, blanks the other fields, refreshes the display and opens
 * dialog 2.
 */
package com.LanmeRo.Best;

final class PodcastActivity$17 implements Runnable {
    final PodcastActivity this$0;
    final AudioItem val$audioItem;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        PodcastActivity.resetTrackInfo(this$0);
        // Unlike the TrackInfoCallback path, finishTrackInfoLoad runs here before the fields are
        // filled in.
        PodcastActivity.finishTrackInfoLoad(this$0);
        this$0.trackTitle = val$audioItem.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$audioItem.description;
        PodcastActivity.refreshTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    PodcastActivity$17(PodcastActivity podcastActivity, AudioItem audioitem) {
        this$0 = podcastActivity;
        val$audioItem = audioitem;
    }
}
