/*
 * Callback that, once track info for an AudioItem arrives, removes dialog 3, fills the outer
 * activity's track fields, queues them and shows dialog 2.
 */
package com.LanmeRo.Best;

final class TrackInfoLoadListener implements TrackInfoCallback {
	final Podcast_1620301674_2569879ef6 outerInstance;
	final AudioItem item;

	TrackInfoLoadListener(Podcast_1620301674_2569879ef6 outerInstance, AudioItem item) {
		this.outerInstance = outerInstance;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		outerInstance.removeDialog(3);

		outerInstance.clearTrackInfo();
		outerInstance.trackInfoTitle = item.title;

		// A null result still shows the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			outerInstance.trackInfoArtist = trackInfo.artist;
			outerInstance.trackInfoAlbum = trackInfo.album;
			outerInstance.trackInfoYear = trackInfo.year;
		} else {
			outerInstance.trackInfoArtist = "";
			outerInstance.trackInfoAlbum = "";
			outerInstance.trackInfoYear = "";
		}

		// Shoutcast is always blank here, and title and description come from the item, not the
		// loaded info.
		outerInstance.trackInfoShoutcast = "";
		outerInstance.trackInfoDescription = item.description;

		outerInstance.enqueueSetTrackInfo();

		outerInstance.listenForTouch = true;

		outerInstance.clearWallpaperImage();

		outerInstance.showDialog(2);
	}
}
