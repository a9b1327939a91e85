/*
 * Receives the result of a station info request for one captured AudioItem: success shows that
 * item's track info, and an error may record the returned text.
 */
package com.LanmeRo.Best;

final class Podcast_1620301628_e2414b18ca$15 implements StreamInfoTask.DownloadListener {

	final Podcast_1620301628_e2414b18ca this$0;
	final AudioItem val$item;

	Podcast_1620301628_e2414b18ca$15(Podcast_1620301628_e2414b18ca podcast_1620301628_e2414b18ca, AudioItem audioitem) {
		this$0 = podcast_1620301628_e2414b18ca;
		val$item = audioitem;
	}

	@Override
	public final void onStationInfo(StationInfo stationinfo) {
		this$0.showTrackInfo(val$item, stationinfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Keep the returned text for these error codes
		if (i == -3 || i == -1) {
			// Any other code is ignored, and a later matching error overwrites the stored text.
			this$0.lastBadHtml = s;
		}
	}
}
