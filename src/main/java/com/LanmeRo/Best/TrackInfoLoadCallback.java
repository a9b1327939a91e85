/*
 * Fills the owning screen's track info from a loaded TrackInfo, then updates the text and swaps
 * dialog 3 for dialog 2. Title and description always come from the item, and shoutcast is always
 * blank. When trackInfo is null, artist, album and year become empty strings.
 */
package com.LanmeRo.Best;

final class TrackInfoLoadCallback implements TrackInfoCallback {

    private final Podcast_1620301641_bf1053bb67 outer;

    private final AudioItem item;

    TrackInfoLoadCallback(final Podcast_1620301641_bf1053bb67 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.updateTrackInfoText();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoState();
        outer.showDialog(2);
    }
}
