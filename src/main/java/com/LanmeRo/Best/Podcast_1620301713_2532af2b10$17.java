/*
 * Runnable that opens the track-info dialog for one item with no looked-up details: it closes
 * dialog 3 and fills only the title and description.
 */
package com.LanmeRo.Best;

final class Podcast_1620301713_2532af2b10$17 implements Runnable {

    final Podcast_1620301713_2532af2b10 activity;

    final AudioItem item;

    Podcast_1620301713_2532af2b10$17(Podcast_1620301713_2532af2b10 podcast_1620301713_2532af2b10, AudioItem audioItem) {
        this.activity = podcast_1620301713_2532af2b10;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        // Views are updated right after the reset, before the fields below are set, and unlike the
        // callback path no later updateTrackInfoViews call follows.
        this.activity.updateTrackInfoViews();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoDisplay();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
