/*
 * Opens the track-info dialog with only the item's title and description, leaving artist, album,
 * year and shoutcast empty; it removes dialog 3 first and shows dialog 2 last.
 */
package com.LanmeRo.Best;

final class Podcast_1620301742_6ad5af8c0e$17 implements Runnable {
    Podcast_1620301742_6ad5af8c0e$17(Podcast_1620301742_6ad5af8c0e param1, AudioItem param2) {
        this.podcast = param1;
        this.item = param2;
    }


    @Override
    public final void run() {
        podcast.removeDialog(3);

        podcast.clearTrackInfoState();

        // Here the dialog is prepared before any fields are set.
        podcast.prepareTrackInfoDialog();

        podcast.trackInfoTitle = item.title;

        podcast.trackInfoArtist = "";

        podcast.trackInfoAlbum = "";

        podcast.trackInfoYear = "";

        podcast.trackInfoShoutcast = "";

        podcast.trackInfoDescription = item.description;

        podcast.updateTrackInfoDisplay();

        podcast.showingTrackInfo = true;

        podcast.showDialog(2);
    }


    final Podcast_1620301742_6ad5af8c0e podcast;
    final AudioItem item;
}
