/*
 * Receives the outcome of a stream-info download for one audio item. On success it passes the item
 * and station info to PodcastActivity.showTrackInfo.
 */
package com.LanmeRo.Best;

final class PodcastActivity$15 implements StreamInfoTask.DownloadListener {
    final PodcastActivity this$0;
    final AudioItem val$audioItem;

    @Override
    public final void onDownloaded(StationInfo stationinfo) {
        PodcastActivity.showTrackInfo(this$0, val$audioItem, stationinfo);
    }

    @Override
    public final void onDownloadFailed(String s, int i) {
        // keep the returned page for these error codes
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    PodcastActivity$15(PodcastActivity podcastActivity, AudioItem audioitem) {
        this$0 = podcastActivity;
        val$audioItem = audioitem;
    }
}
