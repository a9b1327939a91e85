/*
 * Fills the owner's track-info fields when track details arrive and then shows the details dialog.
 * Title and description come from the audio item, artist, album and year from the TrackInfo, and
 * the shoutcast field is always cleared. Views are refreshed and showingTrackInfo set before the
 * owner is notified, so the notification comes after the new values are in place.
 */
package com.LanmeRo.Best;

final class Podcast_1620301762_12924d02fc$16 implements TrackInfoCallback {
    private final Podcast_1620301762_12924d02fc owner;
    final AudioItem item;

    Podcast_1620301762_12924d02fc$16(Podcast_1620301762_12924d02fc owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Podcast_1620301762_12924d02fc.resetTrackInfoState(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null TrackInfo leaves empty strings rather than values from an earlier track.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Podcast_1620301762_12924d02fc.refreshTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        Podcast_1620301762_12924d02fc.notifyTrackInfoChanged(this.owner);
        this.owner.showDialog(2);
    }
}
