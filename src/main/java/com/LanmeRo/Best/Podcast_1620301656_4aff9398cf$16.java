/*
 * Fills the outer activity's track-info fields for one AudioItem and shows dialog 2. It first
 * removes dialog 3 and calls access$4700, takes the title and description from the item and the
 * rest from the TrackInfo, then calls access$4500 and access$4900 before showing the dialog.
 */
package com.LanmeRo.Best;

final class Podcast_1620301656_4aff9398cf$16 implements TrackInfoCallback {
    final Podcast_1620301656_4aff9398cf this$0;
    final AudioItem val$item;

    Podcast_1620301656_4aff9398cf$16(Podcast_1620301656_4aff9398cf this$0, AudioItem item) {
        this.this$0 = this$0;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);

        Podcast_1620301656_4aff9398cf.access$4700(this$0);

        this$0.trackInfoTitle = val$item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year set to empty
        // strings.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is blank on both paths.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Podcast_1620301656_4aff9398cf.access$4500(this$0);
        this$0.showingTrackInfo = true;
        Podcast_1620301656_4aff9398cf.access$4900(this$0);
        this$0.showDialog(2);
    }
}
