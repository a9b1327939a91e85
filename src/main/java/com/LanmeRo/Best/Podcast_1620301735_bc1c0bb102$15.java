/*
 * Download listener tied to one outer instance and one AudioItem: a completed download is passed
 * on with that item to access$2700, and an error may leave its text in the outer lastHtml field.
 */
package com.LanmeRo.Best;

final class Podcast_1620301735_bc1c0bb102$15
    implements StreamInfoTask.DownloadListener
{
    final Podcast_1620301735_bc1c0bb102 outer;
    final AudioItem item;

    Podcast_1620301735_bc1c0bb102$15(Podcast_1620301735_bc1c0bb102 podcast_1620301735_bc1c0bb102, AudioItem audioitem)
    {
        outer = podcast_1620301735_bc1c0bb102;
        item = audioitem;
    }

    @Override
    public final void onComplete(DownloadResult downloadresult)
    {
        // The item captured at construction identifies which entry this result belongs to.
        Podcast_1620301735_bc1c0bb102.access$2700(outer, item, downloadresult);
    }

	@Override
	public final void onError(String string, int n) {
		// Only the codes -3 and -1 keep the returned text
		if (n == -3 || n == -1)
			outer.lastHtml = string;
		
	}
}
