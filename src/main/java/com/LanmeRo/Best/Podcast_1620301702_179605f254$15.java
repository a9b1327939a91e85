/*
 * Receives the result of a stream-info download for one AudioItem and passes the result, with the
 * item, to showTrackInfo; for error codes -3 or -1 it stores the message in lastBadHtml and
 * ignores any other code.
 */
package com.LanmeRo.Best;

final class Podcast_1620301702_179605f254$15 implements StreamInfoTask.DownloadListener {
    final Podcast_1620301702_179605f254 podcast;
    final AudioItem item;

    Podcast_1620301702_179605f254$15(Podcast_1620301702_179605f254 podcast,
            AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(StationInfo result) {
        this.podcast.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final String msg, final int code) {
        if (code == -3 || code == -1) {
            this.podcast.lastBadHtml = msg;
        }
    }
}
