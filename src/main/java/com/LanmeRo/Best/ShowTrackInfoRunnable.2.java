package com.LanmeRo.Best;

final class ShowTrackInfoRunnable
implements Runnable {

    private final PodcastActivity        owner;
    private final AudioItem        item;

    ShowTrackInfoRunnable(
            PodcastActivity        owner,
            AudioItem        item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        PodcastActivity.clearTrackInfoRequest(owner);

        PodcastActivity.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        PodcastActivity.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
