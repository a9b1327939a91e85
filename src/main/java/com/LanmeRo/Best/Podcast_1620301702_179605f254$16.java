/*
 * Fills the podcast's track-info fields for one AudioItem, then shows dialog 2 after removing
 * dialog 3. Title and description always come from the item; artist, album and year come from
 * trackInfo, or are empty strings when it is null; the shoutcast field is always cleared.
 */
package com.LanmeRo.Best;

final class Podcast_1620301702_179605f254$16 implements TrackInfoCallback {
    final Podcast_1620301702_179605f254 podcast;
    final AudioItem item;

    Podcast_1620301702_179605f254$16(Podcast_1620301702_179605f254 podcast,
            AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        this.podcast.resetTrackInfo();
        this.podcast.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.updateTrackInfoFields();
        this.podcast.showingTrackInfo = true;
        this.podcast.updateShareMenu();
        this.podcast.showDialog(2);
    }
}
