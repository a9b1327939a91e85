/*
 * Forwards a download result, together with the item captured at creation, to the outer class, and
 * keeps HTML from certain messages in the outer lastBadHtml field.
 */
package com.LanmeRo.Best;

final class Podcast_1620301693_cd1af91a36$15 implements StreamInfoTask.DownloadListener {
	final Podcast_1620301693_cd1af91a36 outer;
	final AudioItem val$finalItem;

	Podcast_1620301693_cd1af91a36$15(Podcast_1620301693_cd1af91a36 aThis, AudioItem val$finalItem) {
		this.outer = aThis;
		this.val$finalItem = val$finalItem;
	}

	@Override
	public final void onResult(DownloadResult result) {
		Podcast_1620301693_cd1af91a36.access$2700(this.outer, this.val$finalItem, result);
	}

	@Override
	public final void onMessage(String html, int lineNumber) {
		// Only messages with lineNumber -3 or -1 are kept, and each one overwrites the previous
		// value.
		if (lineNumber == -3 || lineNumber == -1) {
			outer.lastBadHtml = html;
		}
	}
}
