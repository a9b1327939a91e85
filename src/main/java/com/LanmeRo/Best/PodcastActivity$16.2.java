/*
 * Handles a finished track-info lookup for one audio item. It closes dialog 3 and rebuilds the
 * activity's track fields from the item and the returned TrackInfo, then refreshes the display and
 * opens dialog 2.
 */
package com.LanmeRo.Best;

final class PodcastActivity$16 implements TrackInfoCallback {
    final PodcastActivity this$0;
    final AudioItem val$audioItem;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        PodcastActivity.resetTrackInfo(this$0);
        // Title and description always come from the audio item, never from the lookup result.
        this$0.trackTitle = val$audioItem.title;
        // A null result is accepted, and artist, album and year then become empty strings rather
        // than null.
        if(trackinfo != null) {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$audioItem.description;
        PodcastActivity.refreshTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        PodcastActivity.finishTrackInfoLoad(this$0);
        this$0.showDialog(2);
    }

    PodcastActivity$16(PodcastActivity podcastActivity, AudioItem audioitem) {
        this$0 = podcastActivity;
        val$audioItem = audioitem;
    }
}
