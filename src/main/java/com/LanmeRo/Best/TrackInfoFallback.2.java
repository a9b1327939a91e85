/*
 * Runnable that shows track info for an item without looked-up details: title and description come
 * from the item, while the artist, album, year and shoutcast fields are blanked.
 */
package com.LanmeRo.Best;

final class TrackInfoFallback implements Runnable {
    final Podcast_1620301738_0f21a8c1dc owner;
	final AudioItem item;
	
	TrackInfoFallback(final Podcast_1620301738_0f21a8c1dc owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
    @Override
    public final void run() {
    	owner.removeDialog(3);
    	owner.removeIcyDialogs();
    	owner.removeTrackInfoChangedDialog();
    	owner.trackInfoTitle = item.title;            
    	// Blanking these keeps values from an earlier track out of this display.
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	owner.getIdAndSubId();
    	owner.showingTrackInfo = true;
    	owner.showDialog(2);
    }
}
