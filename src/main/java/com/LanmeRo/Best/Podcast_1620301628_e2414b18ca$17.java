/*
 * Shows the track info dialog for one captured AudioItem with no lookup result, using the same
 * steps, in the same order, as the $16 callback when its result is null.
 */
package com.LanmeRo.Best;

final class Podcast_1620301628_e2414b18ca$17 implements Runnable {

	final AudioItem val$item;
	final Podcast_1620301628_e2414b18ca this$0;

	Podcast_1620301628_e2414b18ca$17(Podcast_1620301628_e2414b18ca podcast_1620301628_e2414b18ca, AudioItem audioitem) {
		this$0 = podcast_1620301628_e2414b18ca;
		val$item = audioitem;
	}

	/**
	 * Fills the fields with no track info: artist, album, year and shoutcast are cleared.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearTrackInfoRequest();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.resetTrackInfoScroll();
		// The flag is set before showDialog(2) is called.
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
