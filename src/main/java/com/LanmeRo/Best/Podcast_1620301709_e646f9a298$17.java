/*
 * Shows the track-info dialog for one audio item using only its title and description, with
 * artist, album, year and shoutcast cleared.
 */
package com.LanmeRo.Best;

final class Podcast_1620301709_e646f9a298$17 implements Runnable {
    final Podcast_1620301709_e646f9a298 podcast;
    final AudioItem item;

    Podcast_1620301709_e646f9a298$17(Podcast_1620301709_e646f9a298 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        item = audioItem;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast_1620301709_e646f9a298.clearTrackInfoState(podcast);
        // Unlike the lookup callback, this prepares the dialog before the fields are set, and it
        // updates the fields after setting them.
        Podcast_1620301709_e646f9a298.prepareTrackInfoDialog(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast_1620301709_e646f9a298.updateTrackInfoFields(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
