/*
 * Fills the owner's track-info fields when track info for an item arrives, then removes dialog 3
 * and shows dialog 2. The title and description always come from the item, while the artist, album
 * and year come from the info when it is present.
 */
package com.LanmeRo.Best;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    private final Podcast_1620301638_860b884b3f owner;
    private final AudioItem item;

    TrackInfoLoadedCallback(Podcast_1620301638_860b884b3f owner, AudioItem item) {
	    this.owner = owner;
        this.item = item;
	}

	@Override
	public void onTrackInfoLoaded(TrackInfo info) {
		owner.removeDialog(3);
		Podcast_1620301638_860b884b3f.access$4700(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
			this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Podcast_1620301638_860b884b3f.access$4500(this.owner);
		this.owner.showingTrackInfo = true;
		Podcast_1620301638_860b884b3f.access$4900(this.owner);
		this.owner.showDialog(2);
	}
}
