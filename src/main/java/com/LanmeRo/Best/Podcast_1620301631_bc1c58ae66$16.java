/*
 * Callback that fills the owner's track-info fields for one AudioItem and opens the track-info
 * dialog. Title and description come from the item; artist, album and year come from the
 * TrackInfo, or become empty strings when it is null.
 */
package com.LanmeRo.Best;

final class Podcast_1620301631_bc1c58ae66$16 implements TrackInfoCallback {
    final Podcast_1620301631_bc1c58ae66 this$0;
    final AudioItem val$item;

    Podcast_1620301631_bc1c58ae66$16(Podcast_1620301631_bc1c58ae66 podcast_1620301631_bc1c58ae66, AudioItem audioItem) {
        this$0 = podcast_1620301631_bc1c58ae66;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first, the shoutcast field is always cleared, and every field is set
        // before showDialog(2) is called.
        this$0.removeDialog(3);
        Podcast_1620301631_bc1c58ae66.access$4700(this$0);
        this$0.trackInfoTitle = this.val$item.title;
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
        this$0.trackInfoDescription = this.val$item.description;
        Podcast_1620301631_bc1c58ae66.access$4500(this$0);
        this$0.showingTrackInfo = true;
        Podcast_1620301631_bc1c58ae66.access$4900(this$0);
        this$0.showDialog(2);
    }
}
