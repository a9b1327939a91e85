/*
 * Relays stream-info results for one audio item back to the podcast object: loaded station info is
 * passed on together with the item, and for two result codes the returned HTML is kept.
 */
package com.LanmeRo.Best;

final class Podcast_1620301709_e646f9a298$15 implements StreamInfoTask.DownloadListener {
    final Podcast_1620301709_e646f9a298 podcast;
    final AudioItem item;

    Podcast_1620301709_e646f9a298$15(Podcast_1620301709_e646f9a298 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        item = audioItem;
    }

    @Override
    public final void onStationInfoLoaded(StationInfo stationInfo) {
        Podcast_1620301709_e646f9a298.loadTrackInfo(podcast, item, stationInfo);
    }

    @Override
    public final void onDownloadResult(String html, int resultCode) {
        // Only codes -3 and -1 replace lastBadHtml; any other code leaves the earlier value in
        // place.
        if (resultCode == -3 || resultCode == -1) {
            podcast.lastBadHtml = html;
        }
    }
}
