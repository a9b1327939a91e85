/*
 * A Runnable that opens the info dialog without any track tags. It closes dialog 3, resets state
 * and fills only the location and description from the captured item, leaving title, artist, album
 * and comment empty before refreshing the views and showing dialog 2.
 */
package com.LanmeRo.Best;

final class Podcast_1620301669_43dded26cb$17 implements Runnable
        {
    final Podcast_1620301669_43dded26cb outer;
    final AudioItem item;

    Podcast_1620301669_43dded26cb$17(Podcast_1620301669_43dded26cb outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Podcast_1620301669_43dded26cb.resetTrackState(outer);
        Podcast_1620301669_43dded26cb.prepareDialog(outer);
        outer.infoLocation = item.location;
        outer.infoTitle = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Podcast_1620301669_43dded26cb.updateTrackViews(outer);
        outer.infoChanged = true;
        outer.showDialog(2);
    }
}
