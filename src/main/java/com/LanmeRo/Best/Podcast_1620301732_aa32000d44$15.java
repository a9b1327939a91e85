/*
 * Listener for a station-info download tied to one activity and one AudioItem: a successful
 * download hands the item and the StationInfo to the activity's showTrackInfo.
 */
package com.LanmeRo.Best;

final class Podcast_1620301732_aa32000d44$15 implements StationInfoDownloader.DownloadListener {
    final Podcast_1620301732_aa32000d44 this$0;
    final AudioItem val$item;

    Podcast_1620301732_aa32000d44$15(Podcast_1620301732_aa32000d44 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onStationInfoLoaded(StationInfo stationinfo) {
        this$0.showTrackInfo(val$item, stationinfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 (0xfffffffd and 0xffffffff as int) keep the message in
        // lastBad7Html; any other error code is dropped.
        if (code == 0xfffffffd || code == 0xffffffff)
            this$0.lastBad7Html = message;
    }
}
