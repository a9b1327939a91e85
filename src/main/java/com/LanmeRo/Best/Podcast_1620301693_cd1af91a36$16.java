/*
 * Fills the outer class's track-info fields for the captured item, then replaces dialog 3 with
 * dialog 2.
 */
package com.LanmeRo.Best;

final class Podcast_1620301693_cd1af91a36$16 implements TrackInfoCallback {
	final Podcast_1620301693_cd1af91a36 outer;
	final AudioItem val$finalItem;

	Podcast_1620301693_cd1af91a36$16(Podcast_1620301693_cd1af91a36 aThis, AudioItem val$finalItem) {
		this.outer = aThis;
		this.val$finalItem = val$finalItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Podcast_1620301693_cd1af91a36.access$4700(outer);
		outer.trackInfoTitle = this.val$finalItem.title;
		// Artist, album and year come from trackInfo when it is present and are set to empty
		// strings otherwise. Title and description always come from the item, and the Shoutcast
		// field is always cleared.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.val$finalItem.description;
		Podcast_1620301693_cd1af91a36.access$4500(outer);
		outer.showingTrackInfo = true;
		Podcast_1620301693_cd1af91a36.access$4900(outer);
		outer.showDialog(2);
	}
}
