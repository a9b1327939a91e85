/*
 * Download listener tied to one Podcast_1620301690_7379fae2e6 and one AudioItem: it keeps the
 * response text on the owner for two result codes and hands the finished result, together with the
 * item, back to the owner.
 */
package com.LanmeRo.Best;

final class Podcast_1620301690_7379fae2e6$15 implements StreamInfoTask.DownloadListener {
    final Podcast_1620301690_7379fae2e6 this$0;
    final AudioItem val$item;

    @Override
    public final void onResponse(String str, int i) {
        // Keep the response text for the codes -3 and -1
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = str;
        }
    }

    Podcast_1620301690_7379fae2e6$15(Podcast_1620301690_7379fae2e6 podcast, AudioItem audioItem) {
        this.this$0 = podcast;
        this.val$item = audioItem;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        // The item captured at construction travels with the result, so the owner receives both
        // together.
        Podcast_1620301690_7379fae2e6.access$2700(this.this$0, this.val$item, result);
    }
}
