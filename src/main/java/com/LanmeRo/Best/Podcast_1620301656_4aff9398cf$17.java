/*
 * Shows dialog 2 with only the item's title and description, leaving artist, album, year and
 * shoutcast empty after removing dialog 3.
 */
package com.LanmeRo.Best;

final class Podcast_1620301656_4aff9398cf$17 implements Runnable {
    final Podcast_1620301656_4aff9398cf this$0;
    final AudioItem val$item;

    Podcast_1620301656_4aff9398cf$17(Podcast_1620301656_4aff9398cf this$0, AudioItem item) {
        this.this$0 = this$0;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);

        Podcast_1620301656_4aff9398cf.access$4700(this$0);

        // Unlike the TrackInfo callback, this calls access$4900 before the fields are set and
        // before access$4500, not after them.
        Podcast_1620301656_4aff9398cf.access$4900(this$0);

        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Podcast_1620301656_4aff9398cf.access$4500(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
