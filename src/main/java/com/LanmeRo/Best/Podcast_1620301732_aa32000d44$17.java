/*
 * Shows the track dialog for one AudioItem with no looked-up details: artist, album, year and
 * shoutcast are blanked while title and description come from the item, with the same removal of
 * dialog 3 and showing of dialog 2 as the track-info callback.
 */
package com.LanmeRo.Best;

final class Podcast_1620301732_aa32000d44$17 implements Runnable {
    final Podcast_1620301732_aa32000d44 this$0;
    final AudioItem val$item;

    Podcast_1620301732_aa32000d44$17(Podcast_1620301732_aa32000d44 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.prepareTrackDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        // The flag is set before showDialog, so it is already true when dialog 2 is shown.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
