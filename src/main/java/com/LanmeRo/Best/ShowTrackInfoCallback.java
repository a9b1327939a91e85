/*
 * Fills the owner's track fields from an AudioItem plus optional TrackInfo, builds the text, then
 * removes dialog 3 and shows dialog 2 with showingTrackInfo set.
 */
package com.LanmeRo.Best;

final class ShowTrackInfoCallback implements TrackInfoCallback {

    private Podcast_1620301684_a9d051f485 owner;
    final AudioItem item;

    ShowTrackInfoCallback(Podcast_1620301684_a9d051f485 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();

        owner.trackTitle = item.title;
        // A null trackInfo leaves artist, album and year empty; the shoutcast field is always
        // cleared.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;

        owner.buildTrackInfo();

        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

}
