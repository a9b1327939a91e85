/*
 * Shows the track-info dialog using only the captured item's title and description, with the
 * artist, album, year and Shoutcast fields cleared.
 */
package com.LanmeRo.Best;

final class Podcast_1620301693_cd1af91a36$17 implements Runnable {
	final Podcast_1620301693_cd1af91a36 outer;
	final AudioItem val$finalItem;

	Podcast_1620301693_cd1af91a36$17(Podcast_1620301693_cd1af91a36 aThis, AudioItem val$finalItem) {
		this.outer = aThis;
		this.val$finalItem = val$finalItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Podcast_1620301693_cd1af91a36.access$4700(outer);
		// Unlike the callback that receives track data, this one calls access$4900 before the
		// fields are filled.
		Podcast_1620301693_cd1af91a36.access$4900(outer);
		outer.trackInfoTitle = this.val$finalItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.val$finalItem.description;
		Podcast_1620301693_cd1af91a36.access$4500(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
