/*
 * Runnable that fills the outer activity's track info fields from an AudioItem alone, queues that
 * info, turns touch listening on and swaps dialog 3 for dialog 2.
 */
package com.LanmeRo.Best;

final class ShowTrackInfoTask implements java.lang.Runnable {
	final Podcast_1620301674_2569879ef6 outerInstance;
	final AudioItem item;

	ShowTrackInfoTask(Podcast_1620301674_2569879ef6 outerInstance, AudioItem item) {
		this.outerInstance = outerInstance;
		this.item = item;
	}

	@Override
	public final void run() {
		outerInstance.removeDialog(3);

		outerInstance.clearTrackInfo();
		outerInstance.clearWallpaperImage();

		// fill in some info
		outerInstance.trackInfoTitle = item.title;
		// Only title and description come from the item; the other fields are set to empty
		// strings.
		outerInstance.trackInfoArtist = "";
		outerInstance.trackInfoAlbum = "";
		outerInstance.trackInfoYear = "";
		outerInstance.trackInfoShoutcast = "";
		outerInstance.trackInfoDescription = item.description;

		outerInstance.enqueueSetTrackInfo();

		outerInstance.listenForTouch = true;

		outerInstance.showDialog(2);
	}
}
