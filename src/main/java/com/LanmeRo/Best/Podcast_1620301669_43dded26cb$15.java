/*
 * A listener bound to one AudioItem that carries the results of a station info load back to the
 * outer object. Loaded data goes to handleDownloadResult together with the captured item, and path
 * updates for certain redirect types replace the outer object's resolvedPath.
 */
package com.LanmeRo.Best;

final class Podcast_1620301669_43dded26cb$15 implements StationInfoLoader.Listener
        {
    final Podcast_1620301669_43dded26cb outer;
    final AudioItem item;

    Podcast_1620301669_43dded26cb$15(Podcast_1620301669_43dded26cb outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDataLoaded(StationInfo info) {
        Podcast_1620301669_43dded26cb.handleDownloadResult(outer, item, info);
    }

    @Override
    public final void onPathUpdated(String path, int redirectType) {
        // only result codes -3 and -1 replace the stored path
        if (redirectType == -3 || redirectType == -1) {
            // Any other redirect type leaves the previously resolved path in place.
            outer.resolvedPath = path;
        }
    }
}
