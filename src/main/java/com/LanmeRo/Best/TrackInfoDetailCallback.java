/*
 * Fills the owner's track info fields from a track info result and from the audio item, then swaps
 * dialog 3 for dialog 2. When info is null, artist, album and year are set to empty strings, while
 * the title and description always come from the item. The views are updated before the dialog is
 * shown, so it opens with the new values.
 */
package com.LanmeRo.Best;

final class TrackInfoDetailCallback
    implements TrackInfoCallback {

    private final Podcast_1620301660_3009ac8e84        owner;
    private final AudioItem        item;

    TrackInfoDetailCallback(
            Podcast_1620301660_3009ac8e84        owner,
            AudioItem        item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo (TrackInfo info) {

        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        owner.trackInfoTitle = item.title;

        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
