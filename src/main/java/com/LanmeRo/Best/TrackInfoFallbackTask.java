/*
 * Shows the track-info dialog (id 2) for an item after removing dialog 3. Only the title and
 * description come from the item, and the artist, album, year and Shoutcast fields are blanked.
 */
package com.LanmeRo.Best;

/**
 * Task that shows the track info with only the item's title and description
 * filled in.
 *
 */
final class TrackInfoFallbackTask implements Runnable {
    private final Podcast_1620301638_860b884b3f owner;
    private final AudioItem item;

    TrackInfoFallbackTask(Podcast_1620301638_860b884b3f owner, AudioItem item) {
	    this.owner = owner;
	    this.item = item;
	}

	@Override
	public void run() {
		this.owner.removeDialog(3);
		Podcast_1620301638_860b884b3f.access$4700(this.owner);
		Podcast_1620301638_860b884b3f.access$4900(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// Every text field is overwritten, so no value from an earlier item remains.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Podcast_1620301638_860b884b3f.access$4500(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
