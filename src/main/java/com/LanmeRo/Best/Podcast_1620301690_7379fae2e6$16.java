/*
 * Callback that, once track info arrives, clears dialog 3, copies the item's title and description
 * and the info's artist, album and year into the owner's track-info fields, and then shows dialog
 * 2.
 */
package com.LanmeRo.Best;

final class Podcast_1620301690_7379fae2e6$16 implements TrackInfoCallback {
    final Podcast_1620301690_7379fae2e6 this$0;
    final AudioItem val$item;

    Podcast_1620301690_7379fae2e6$16(Podcast_1620301690_7379fae2e6 podcast, AudioItem audioItem) {
        this.this$0 = podcast;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Podcast_1620301690_7379fae2e6.access$4700(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Podcast_1620301690_7379fae2e6.access$4500(this.this$0);
        // All track-info fields are set before showDialog(2) is called, so the dialog opens on
        // this item's data.
        this.this$0.showingTrackInfo = true;
        Podcast_1620301690_7379fae2e6.access$4900(this.this$0);
        this.this$0.showDialog(2);
    }
}
