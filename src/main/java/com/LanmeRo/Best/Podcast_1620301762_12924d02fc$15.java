/*
 * Passes the stream status result for one item on to the owner's onTrackInfoReady. When the call
 * comes from StreamInfoTask, the error text it may keep is the stream URL.
 */
package com.LanmeRo.Best;

final class Podcast_1620301762_12924d02fc$15 implements StreamInfoTask.DownloadListener {
    private final Podcast_1620301762_12924d02fc owner;
    final AudioItem item;

    Podcast_1620301762_12924d02fc$15(Podcast_1620301762_12924d02fc owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onStationInfo(StationInfo stationInfo) {
        // After any error, StreamInfoTask still calls this, with StationInfo.empty().
        owner.onTrackInfoReady(item, stationInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Only error codes -1 and -3 record the text; all other codes are ignored.
        if (i == -1 || i == -3) {
            owner.lastBadHtml = str;
        }
    }
}
