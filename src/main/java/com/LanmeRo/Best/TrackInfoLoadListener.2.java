/*
 * Callback that closes dialog 3 and the icy dialogs, fills the owner's track-info fields from the
 * lookup result and the item, then shows dialog 2.
 */
package com.LanmeRo.Best;

final class TrackInfoLoadListener implements TrackInfoCallback {
	final Podcast_1620301738_0f21a8c1dc owner;
	final AudioItem item;
	
	TrackInfoLoadListener(final Podcast_1620301738_0f21a8c1dc owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
    @Override 
    public final void onTrackInfo(TrackInfo result) {
    	owner.removeDialog(3);
    	owner.removeIcyDialogs();
    	owner.trackInfoTitle = item.title;
    	// A null result still shows the dialog, with artist, album and year empty rather than left
    	// over from an earlier track.
    	if (result != null) {
    		owner.trackInfoArtist = result.artist;
    		owner.trackInfoAlbum = result.album;
    		owner.trackInfoYear = result.year;
    	} else {            
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
    	}
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	owner.getIdAndSubId();
    	owner.showingTrackInfo = true;
    	owner.removeTrackInfoChangedDialog();
    	owner.showDialog(2);
    }
}
