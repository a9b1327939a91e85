package com.LanmeRo.Best;

/**
 * This shows the same dialog as Podcast_1620301762_12924d02fc$16, but with no track info.
 */
final class Podcast_1620301762_12924d02fc$17 implements Runnable {
    private final Podcast_1620301762_12924d02fc owner;
    final AudioItem item;

    Podcast_1620301762_12924d02fc$17(Podcast_1620301762_12924d02fc owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Podcast_1620301762_12924d02fc.resetTrackInfoState(this.owner);
        // This notifies before the fields are set, whereas Podcast_1620301762_12924d02fc$16 notifies after
        // refreshing the views.
        Podcast_1620301762_12924d02fc.notifyTrackInfoChanged(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Podcast_1620301762_12924d02fc.refreshTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
