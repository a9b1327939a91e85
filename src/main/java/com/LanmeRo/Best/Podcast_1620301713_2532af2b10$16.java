/*
 * Track-info callback for one audio item: it closes dialog 3, refills the activity's track-info
 * fields from the result and the item, then opens dialog 2.
 */
package com.LanmeRo.Best;

final class Podcast_1620301713_2532af2b10$16 implements TrackInfoCallback {

    final Podcast_1620301713_2532af2b10 activity;

    final AudioItem item;

    Podcast_1620301713_2532af2b10$16(Podcast_1620301713_2532af2b10 podcast_1620301713_2532af2b10, AudioItem audioItem) {
        this.activity = podcast_1620301713_2532af2b10;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // Fields are reset first so nothing from an earlier track is left; title and description
        // come from the item, not from the result.
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoDisplay();
        this.activity.showingTrackInfo = true;
        this.activity.updateTrackInfoViews();
        this.activity.showDialog(2);
    }
}
