/*
 * Turns a track-info lookup for one AudioItem into the track dialog on the captured activity. It
 * removes dialog 3, resets the track-info state, takes title and description from the item and
 * artist, album and year from the TrackInfo, then refreshes the views and shows dialog 2.
 */
package com.LanmeRo.Best;

final class Podcast_1620301732_aa32000d44$16
    implements TrackInfoCallback {
    final Podcast_1620301732_aa32000d44 this$0;
    final AudioItem val$item;

    Podcast_1620301732_aa32000d44$16(Podcast_1620301732_aa32000d44 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.trackInfoTitle = val$item.title;
        // A null TrackInfo still shows the dialog, with blank artist, album and year.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackDialog();
        this$0.showDialog(2);
    }
}
