package com.LanmeRo.Best;

/**
 * Passes station info fetched for one item back to its owning activity.
 */
final class TrackDownloadListener
implements StationInfoFetcher.DownloadListener {

    private final PodcastActivity        owner;
    private final AudioItem        item;

    TrackDownloadListener(
            PodcastActivity        owner,
            AudioItem        item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded (StationInfo station) {
        PodcastActivity.onStationInfoLoaded(owner, item, station);
    }

    @Override
    public final void onError (String out, int code) {
        // Only codes -3 and -1 keep their output. Other error codes are ignored.
        if (code == -3 || code == -1) {
            // Keep the output of these failures
            owner.lastBadHtml = out;
        }
    }
}
