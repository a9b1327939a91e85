/*
 * Fills the podcast's track-info fields when the lookup for one audio item finishes, then shows
 * dialog 2 after removing dialog 3. Title and description always come from the item. Artist, album
 * and year come from the result, or are blanked when it is null. The shoutcast field is always
 * cleared.
 */
package com.LanmeRo.Best;

final class Podcast_1620301709_e646f9a298$16 implements TrackInfoCallback {
    final Podcast_1620301709_e646f9a298 podcast;
    final AudioItem item;

    Podcast_1620301709_e646f9a298$16(Podcast_1620301709_e646f9a298 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        Podcast_1620301709_e646f9a298.clearTrackInfoState(podcast);
        podcast.trackInfoTitle = item.title;
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // All fields are set before the update and prepare calls, so both of them read the new
        // values.
        Podcast_1620301709_e646f9a298.updateTrackInfoFields(podcast);
        podcast.showingTrackInfo = true;
        Podcast_1620301709_e646f9a298.prepareTrackInfoDialog(podcast);
        podcast.showDialog(2);
    }
}
