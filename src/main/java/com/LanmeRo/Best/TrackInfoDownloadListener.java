/*
 * Sends downloaded station info, with its item, on to the podcast screen.
 */
package com.LanmeRo.Best;

final class TrackInfoDownloadListener 
implements StreamInfoTask.DownloadListener 
{
	final Podcast_1620301624_2288e1a6ac podcast;
	final AudioItem item;

	TrackInfoDownloadListener(Podcast_1620301624_2288e1a6ac podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloaded(StationInfo info) {
		podcast.showTrackInfo(item, info);
	}

	@Override
	public final void onDownloadError(String html, int responseCode) {
		// Only these two codes keep the returned HTML in lastBadHtml; any other error leaves it
		// unchanged and does nothing else.
		if (responseCode == -3 || responseCode == -1)
			podcast.lastBadHtml = html;

	}

}
