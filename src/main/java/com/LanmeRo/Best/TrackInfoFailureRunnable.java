/*
 * Shows the track info dialog for an item whose tags could not be read. It drops dialog 3, clears
 * the owner's pending request, fills the owner's fields from the item alone and shows dialog 2.
 */
package com.LanmeRo.Best;

final class TrackInfoFailureRunnable
implements Runnable {

    private final Podcast_1620301660_3009ac8e84        owner;
    private final AudioItem        item;

    TrackInfoFailureRunnable(
            Podcast_1620301660_3009ac8e84        owner,
            AudioItem        item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Artist, album and year are all empty here, and the views are refreshed from these fields
        // before dialog 2 opens.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
