/*
 * Passes a stream-info download's result, with its item, on to the owning
 * Podcast_1620301638_860b884b3f, and stores reported HTML on the owner for two status codes.
 */
package com.LanmeRo.Best;

final class DownloadCallback implements
		StreamInfoTask.DownloadListener {
	private final Podcast_1620301638_860b884b3f owner;
	private final AudioItem item;

	DownloadCallback(Podcast_1620301638_860b884b3f owner, AudioItem item) {
	    this.owner = owner;
	    this.item = item;
	}

	@Override
	public void onDownloaded(DownloadResult result) {
	    Podcast_1620301638_860b884b3f.access$2700(this.owner, item, result);
	}

	@Override
	public void onStatus(String html, int statusCode) {
	    // keep the response only for the -3 and -1 status codes
	    if (statusCode == -3 || statusCode == -1) {
	        // Any other status code leaves the owner's lastHtml as it was.
	        this.owner.lastHtml = html;
	    }
	}
}
