/*
 * Passes station info on to the owner's showTrackInfo. On error it stores the output text in the
 * owner only for codes -3 and -1, and it ignores every other code.
 */
package com.LanmeRo.Best;

final class TrackInfoStreamCallback
implements StreamInfoTask.DownloadListener {

    private final Podcast_1620301660_3009ac8e84        owner;
    private final AudioItem        item;

    TrackInfoStreamCallback(
            Podcast_1620301660_3009ac8e84        owner,
            AudioItem        item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStationInfo (StationInfo station) {
        owner.showTrackInfo(item, station);
    }

    @Override
    public final void onError (String out, int code) {
        if (code == -3 || code == -1) {
            // Keep the output of these failures
            owner.lastBadHtml = out;
        }
    }
}
