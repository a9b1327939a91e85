/*
 * Runnable that shows dialog 2 for an item without track info: title and description come from the
 * item, while artist, album, year and the remaining field are set empty.
 */
package com.LanmeRo.Best;

final class Podcast_1620301690_7379fae2e6$17 implements Runnable {
    final Podcast_1620301690_7379fae2e6 this$0;
    final AudioItem val$item;

    Podcast_1620301690_7379fae2e6$17(Podcast_1620301690_7379fae2e6 podcast, AudioItem audioItem) {
        this.this$0 = podcast;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Podcast_1620301690_7379fae2e6.access$4700(this.this$0);
        // Unlike the callback in $16, access$4900 runs here before the fields are filled rather
        // than after.
        Podcast_1620301690_7379fae2e6.access$4900(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Podcast_1620301690_7379fae2e6.access$4500(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
