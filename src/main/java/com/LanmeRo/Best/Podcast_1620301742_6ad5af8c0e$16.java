/*
 * Fills the podcast's track-info fields from the audio item and any looked-up track info, then
 * removes dialog 3 and shows dialog 2.
 */
package com.LanmeRo.Best;

final class Podcast_1620301742_6ad5af8c0e$16 implements TrackInfoCallback
{
    Podcast_1620301742_6ad5af8c0e$16(Podcast_1620301742_6ad5af8c0e podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);

        podcast.clearTrackInfoState();

        podcast.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year as empty strings, so the dialog still
        // opens with the item's title and description.
        if (null != trackInfo) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // The shoutcast field is always blanked here.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        podcast.updateTrackInfoDisplay();
        podcast.showingTrackInfo = true;

        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }

    final Podcast_1620301742_6ad5af8c0e podcast;
    final AudioItem item;
}
