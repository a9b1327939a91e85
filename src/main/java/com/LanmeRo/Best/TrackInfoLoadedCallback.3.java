package com.LanmeRo.Best;

final class TrackInfoLoadedCallback
    implements TrackInfoCallback {

    private final PodcastActivity        owner;
    private final AudioItem        item;

    TrackInfoLoadedCallback(
            PodcastActivity        owner,
            AudioItem        item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Dialog 3 is removed and the request cleared before the fields are filled. With null info,
     * artist, album and year become empty.
     */
    @Override
    public final void onTrackInfoLoaded (TrackInfo info) {

        owner.removeDialog(3);
        PodcastActivity.clearTrackInfoRequest(owner);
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

        // The fields must be set before the views are updated and dialog 2 is shown.
        PodcastActivity.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        PodcastActivity.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
