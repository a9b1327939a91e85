/*
 * Passes stream-info download callbacks to the owning screen: station info goes to showTrackInfo
 * for this item, and the page returned with code -3 or -1 is kept in lastBadHtml.
 */
package com.LanmeRo.Best;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final Podcast_1620301738_0f21a8c1dc owner;
	final AudioItem item;

	TrackInfoDownloadListener(final Podcast_1620301738_0f21a8c1dc owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onStationInfo(StationInfo result) {
	    owner.showTrackInfo(item, result);
	}

	@Override
	public final void onStatus(String html, int code) {
		// keep the page returned with these error codes
		if (code == -3
				|| code == -1)
			owner.lastBadHtml = html;
	}
}
