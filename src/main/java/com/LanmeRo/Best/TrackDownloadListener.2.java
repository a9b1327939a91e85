/*
 * Downloader callback tied to one AudioItem: a finished download goes, with that item, to the
 * outer activity's startTrackDownload.
 */
package com.LanmeRo.Best;

final class TrackDownloadListener implements Downloader.DownloadListener {
	final Podcast_1620301674_2569879ef6 outerInstance;
	final AudioItem item;

	TrackDownloadListener(Podcast_1620301674_2569879ef6 outerInstance, AudioItem item) {
		this.outerInstance = outerInstance;
		this.item = item;
	}

	@Override
	public final void onDownloadFinished(DownloadResult result) {
		outerInstance.startTrackDownload(item, result);
	}

	@Override
	public final void onContentReceived(String content, int resultTag) {
		switch (resultTag) {
		// Only content tagged -1 or -3 is kept, as lastBadHtml; content with any other tag is
		// dropped.
		case -1:
		case -3:
			outerInstance.lastBadHtml = content;
			break;
		}
	}
}
