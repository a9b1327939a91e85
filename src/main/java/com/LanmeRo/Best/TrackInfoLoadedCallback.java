/*
 * Fills the podcast screen's track fields from an audio item plus optional TrackInfo, then formats
 * them, refreshes the UI and opens dialog 2.
 */
package com.LanmeRo.Best;

final class TrackInfoLoadedCallback 
implements TrackInfoCallback 
{
	final Podcast_1620301624_2288e1a6ac podcast;
	final AudioItem item;

	TrackInfoLoadedCallback(Podcast_1620301624_2288e1a6ac podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		podcast.removeDialog(3);

		podcast.enableMenus();
		
		podcast.trackTitle = item.title;
		// A null info still completes the display, with artist, album and year set to empty
		// strings rather than left from a previous track.
		if (info != null) {
			podcast.trackArtist = info.artist;
			podcast.trackAlbum = info.album;
			podcast.trackYear = info.year;
		} else {
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
		}
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		
		podcast.formatTrackInfo();
		podcast.showingTrackInfo = true;

		podcast.updateTrackInfoUI();
		podcast.showDialog(2);
	}
}
