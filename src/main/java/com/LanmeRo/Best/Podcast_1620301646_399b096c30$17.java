/*
 * Runnable that opens the track-info display with no fetched data. It removes dialog 3 and calls
 * access$4700 and access$4900 first. Then it takes title and description from the item, blanks the
 * other fields, calls access$4500, sets showingTrackInfo and shows dialog 2.
 */
package com.LanmeRo.Best;

final class Podcast_1620301646_399b096c30$17 implements Runnable {

    final Podcast_1620301646_399b096c30 this$0;
    final AudioItem val$a;

    Podcast_1620301646_399b096c30$17(Podcast_1620301646_399b096c30 activity, AudioItem item) {
        this$0 = activity;
        val$a = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Podcast_1620301646_399b096c30.access$4700(this$0);
        Podcast_1620301646_399b096c30.access$4900(this$0);
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Podcast_1620301646_399b096c30.access$4500(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
