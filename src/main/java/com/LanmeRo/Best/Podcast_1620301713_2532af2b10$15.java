/*
 * Download callback tied to one activity and audio item; results go to the activity's
 * loadTrackInfo, while errors can only record their message.
 */
package com.LanmeRo.Best;

final class Podcast_1620301713_2532af2b10$15 implements Downloader.DownloadListener {

    final Podcast_1620301713_2532af2b10 activity;

    final AudioItem item;

    Podcast_1620301713_2532af2b10$15(Podcast_1620301713_2532af2b10 podcast_1620301713_2532af2b10, AudioItem audioItem) {
        this.activity = podcast_1620301713_2532af2b10;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        this.activity.loadTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 keep the message in lastBadHtml; any other code is dropped.
        if (i == -3 || i == -1) {
            this.activity.lastBadHtml = str;
        }
    }
}
