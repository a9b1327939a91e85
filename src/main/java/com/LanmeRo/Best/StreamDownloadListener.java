/*
 * Passes the station info for one audio item to the activity through access$2700, and stores the
 * message as the activity's stream error message only when the code is -3 or -1.
 */
package com.LanmeRo.Best;

final class StreamDownloadListener implements
        StreamInfoTask.DownloadListener {
    final AudioItem val$a;
    final PodcastActivity this$0;

    StreamDownloadListener(PodcastActivity activity, AudioItem audioitem) {
        this$0 = activity;
        val$a = audioitem;
    }

    @Override
    public final void onStationInfo(StationInfo stationinfo) {
        PodcastActivity.access$2700(this$0, val$a, stationinfo);
    }

    @Override
    public final void onMessage(String message, int code) {
        if (code == -3 || code == -1) {
            this$0.streamErrorMessage = message;
        }
    }
}
