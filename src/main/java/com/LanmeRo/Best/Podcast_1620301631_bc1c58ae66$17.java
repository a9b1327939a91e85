/*
 * Runnable that shows the track-info dialog for one AudioItem without extra track data: it removes
 * dialog 3, fills title and description from the item, clears artist, album, year and shoutcast,
 * sets showingTrackInfo and then calls showDialog(2).
 */
package com.LanmeRo.Best;

final class Podcast_1620301631_bc1c58ae66$17 implements Runnable {
    final Podcast_1620301631_bc1c58ae66 this$0;
    final AudioItem val$item;

    Podcast_1620301631_bc1c58ae66$17(Podcast_1620301631_bc1c58ae66 podcast_1620301631_bc1c58ae66, AudioItem audioItem) {
        this$0 = podcast_1620301631_bc1c58ae66;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Podcast_1620301631_bc1c58ae66.access$4700(this$0);
        // Unlike the TrackInfoCallback in $16, this calls access$4900 before the fields are set
        // rather than after.
        Podcast_1620301631_bc1c58ae66.access$4900(this$0);
        this$0.trackInfoTitle = this.val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        Podcast_1620301631_bc1c58ae66.access$4500(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
