/*
 * Download listener bound to one activity and one audio item. A finished download is passed, with
 * the item, to the activity's access$2700, and an error only records its text, and only for
 * response codes -3 and -1.
 */
package com.LanmeRo.Best;

final class Podcast_1620301646_399b096c30$15 implements StreamInfoTask.DownloadListener {

	final Podcast_1620301646_399b096c30 this$0;
	final AudioItem val$a;

	Podcast_1620301646_399b096c30$15(Podcast_1620301646_399b096c30 activity, AudioItem item) {
		this$0 = activity;
		val$a = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		Podcast_1620301646_399b096c30.access$2700(this$0, val$a, result);
	}

	@Override
	public final void onError(String errors, int responseCode) {
		// Keep the error text for response codes -3 and -1
		if (responseCode == -3 || responseCode == -1) {
			this$0.lastBadHtml = errors;
		}
	}
}
