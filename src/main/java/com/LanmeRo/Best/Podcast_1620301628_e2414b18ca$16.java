/*
 * Applies a track info lookup for one captured AudioItem: it removes dialog 3, clears the pending
 * request, fills the track info fields from the item and the result, resets scrolling and shows
 * dialog 2.
 */
package com.LanmeRo.Best;

final class Podcast_1620301628_e2414b18ca$16 implements TrackInfoCallback {

	final AudioItem val$item;
	final Podcast_1620301628_e2414b18ca this$0;

	Podcast_1620301628_e2414b18ca$16(Podcast_1620301628_e2414b18ca podcast_1620301628_e2414b18ca, AudioItem audioitem) {
		this$0 = podcast_1620301628_e2414b18ca;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.clearTrackInfoRequest();
		this$0.trackInfoTitle = val$item.title;
		// A null result leaves artist, album and year as empty strings, so dialog 2 still opens
		// with the item's title and description.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
