/*
 * Track-info callback bound to one activity and one audio item. It removes dialog 3 and calls
 * access$4700, then fills the activity's trackInfo fields and calls access$4500. Finally it sets
 * showingTrackInfo, calls access$4900 and shows dialog 2.
 */
package com.LanmeRo.Best;

final class Podcast_1620301646_399b096c30$16 implements TrackInfoCallback {

    final Podcast_1620301646_399b096c30 this$0;
    final AudioItem val$a;

    Podcast_1620301646_399b096c30$16(Podcast_1620301646_399b096c30 activity, AudioItem item) {
        this$0 = activity;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Podcast_1620301646_399b096c30.access$4700(this$0);
        this$0.trackInfoTitle = val$a.title;
        // A null result blanks artist, album and year instead of keeping earlier values; title and
        // description always come from the item.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Podcast_1620301646_399b096c30.access$4500(this$0);
        this$0.showingTrackInfo = true;
        Podcast_1620301646_399b096c30.access$4900(this$0);
        this$0.showDialog(2);
    }
}
