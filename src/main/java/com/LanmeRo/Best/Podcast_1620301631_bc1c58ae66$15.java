/*
 * Listener given to StreamInfoTask for one AudioItem: station info is forwarded with that item to
 * a static method of Podcast_1620301631_bc1c58ae66, and for error codes -3 or -1 the returned HTML
 * is kept on the owner.
 */
package com.LanmeRo.Best;

final class Podcast_1620301631_bc1c58ae66$15 implements StreamInfoTask.DownloadListener {
    final Podcast_1620301631_bc1c58ae66 this$0;
    final AudioItem val$item;

    Podcast_1620301631_bc1c58ae66$15(Podcast_1620301631_bc1c58ae66 podcast_1620301631_bc1c58ae66, AudioItem audioItem) {
        this$0 = podcast_1620301631_bc1c58ae66;
        this.val$item = audioItem;
    }

    @Override
    public final void onStationInfo(StationInfo stationInfo) {
        Podcast_1620301631_bc1c58ae66.access$2700(this$0, this.val$item, stationInfo);
    }

    @Override
    public final void onError(String html, int error) {
        // Any other error code is ignored; lastBadHtml holds only the most recent HTML stored.
        if (error == -3 || error == -1) {
            this$0.lastBadHtml = html;
        }
    }
}
