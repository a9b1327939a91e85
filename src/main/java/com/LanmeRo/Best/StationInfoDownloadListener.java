/*
 * Forwards station-info download results to the owning screen: a loaded StationInfo is shown for
 * the stored item, and for two error codes the response text is kept in lastBadHtml.
 */
package com.LanmeRo.Best;

final class StationInfoDownloadListener implements StationInfoDownloader.DownloadListener {

    private final Podcast_1620301641_bf1053bb67 outer;

    private final AudioItem item;

    StationInfoDownloadListener(final Podcast_1620301641_bf1053bb67 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onStationInfoLoaded(final StationInfo stationInfo) {
        outer.showTrackInfo(item, stationInfo);
    }

    @Override
    public final void onError(final String result, final int errorCode) {
        // Only these error codes keep the response text
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = result;
        }
    }
}
