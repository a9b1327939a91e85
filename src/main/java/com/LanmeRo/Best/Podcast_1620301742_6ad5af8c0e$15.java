/*
 * Passes a finished stream download and its audio item to showTrackInfo on the captured podcast;
 * for status codes -3 and -1 only, it keeps the reported html in lastBadHtml.
 */
package com.LanmeRo.Best;

final class Podcast_1620301742_6ad5af8c0e$15 implements StreamInfoTask.DownloadListener {
    Podcast_1620301742_6ad5af8c0e$15(Podcast_1620301742_6ad5af8c0e param1, AudioItem param2) {
        this.podcast = param1;
        this.item = param2;
    }


    @Override
    public final void onDownloadComplete(DownloadResult downloadResult) {
        podcast.showTrackInfo(item, downloadResult);
    }


    @Override
    public final void onStatus(String html, int status) {
        if (status == -3 || status == -1) {
            podcast.lastBadHtml = html;
        }
    }

    final Podcast_1620301742_6ad5af8c0e podcast;
    final AudioItem item;
}
