/*
 * Passes station info for its AudioItem to the owner and records the HTML of certain download
 * errors.
 */
package com.LanmeRo.Best;

final class TrackDownloadListener implements DownloadListener {

    private Podcast_1620301684_a9d051f485 owner;
    final AudioItem item;

    TrackDownloadListener(Podcast_1620301684_a9d051f485 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStationInfo(StationInfo stationInfo) {
        owner.showStationInfo(item, stationInfo);
    }

    @Override
    public final void onError(String html, int error) {
        // Only error codes -3 and -1 keep the HTML; other codes are ignored.
        if (error == -3 || error == -1) {
            owner.lastBadHtml = html;
        }
    }
}
