/*
 * Handles one stream-info request for an AudioItem by passing a result on to access$2700 and
 * keeping the HTML for two error codes.
 */
package com.LanmeRo.Best;

final class Podcast_1620301656_4aff9398cf$15 implements StreamInfoTask.DownloadListener {
    final Podcast_1620301656_4aff9398cf this$0;
    final AudioItem val$item;

    Podcast_1620301656_4aff9398cf$15(Podcast_1620301656_4aff9398cf this$0, AudioItem item) {
        this.this$0 = this$0;
        val$item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Podcast_1620301656_4aff9398cf.access$2700(this$0, val$item, streamInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 store the HTML in lastBadHtml; all other codes are ignored here.
        if (errorCode == -3 || errorCode == -1) {
            this$0.lastBadHtml = html;
        }
    }
}
