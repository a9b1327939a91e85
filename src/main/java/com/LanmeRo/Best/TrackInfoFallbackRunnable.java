/*
 * Shows track info built only from the item's title and description: closes dialog 3, blanks
 * artist, album, year and shoutcast, and opens dialog 2.
 */
package com.LanmeRo.Best;

final class TrackInfoFallbackRunnable implements Runnable {

    private final Podcast_1620301641_bf1053bb67 outer;

    private final AudioItem item;

    TrackInfoFallbackRunnable(final Podcast_1620301641_bf1053bb67 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();

        // Here the state is refreshed before the fields are filled, whereas TrackInfoLoadCallback
        // refreshes after.
        outer.refreshTrackInfoState();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.updateTrackInfoText();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
