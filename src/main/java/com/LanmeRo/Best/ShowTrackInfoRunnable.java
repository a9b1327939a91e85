/*
 * Shows track info built from an audio item alone: it clears dialog 3, fills the podcast screen's
 * fields, formats them and opens dialog 2.
 */
package com.LanmeRo.Best;

final class ShowTrackInfoRunnable 
implements Runnable 
{
	final Podcast_1620301624_2288e1a6ac podcast;
	final AudioItem item;

	ShowTrackInfoRunnable(Podcast_1620301624_2288e1a6ac podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);

		podcast.enableMenus();
		podcast.updateTrackInfoUI();
		
		podcast.trackTitle = item.title;
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		
		// Every field is set before formatting, so artist, album, year and shoutcast from an
		// earlier track are replaced with blanks.
		podcast.formatTrackInfo();
		podcast.showingTrackInfo = true;

		podcast.showDialog(2);
	}
}
