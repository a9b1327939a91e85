/*
 * Shows the track-info dialog for an AudioItem when no metadata is available: it removes dialog 3,
 * takes the title and description from the item, clears artist, album, year and shoutcast, then
 * shows dialog 2.
 */
package com.LanmeRo.Best;

final class Podcast_1620301702_179605f254$17 implements Runnable {
    final Podcast_1620301702_179605f254 podcast;
    final AudioItem item;

    Podcast_1620301702_179605f254$17(Podcast_1620301702_179605f254 podcast,
            AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.resetTrackInfo();
        // Here updateShareMenu runs before showingTrackInfo becomes true, whereas the
        // TrackInfoCallback version calls it afterwards.
        this.podcast.updateShareMenu();
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.updateTrackInfoFields();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
