/*
 * A callback for a finished track info load. It closes dialog 3, resets track state, fills the
 * outer object's info fields from the track and the captured item, refreshes the views, marks the
 * info as changed and then prepares and shows dialog 2.
 */
package com.LanmeRo.Best;

final class Podcast_1620301669_43dded26cb$16 implements TrackInfoListener
        {
    final Podcast_1620301669_43dded26cb outer;
    final AudioItem item;

    Podcast_1620301669_43dded26cb$16(Podcast_1620301669_43dded26cb outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo track) {
        outer.removeDialog(3);
        Podcast_1620301669_43dded26cb.resetTrackState(outer);
        outer.infoLocation = item.location;
        // A null track gives empty strings rather than nulls, so the title, artist and album views
        // show blank.
        if (track != null) {
            outer.infoTitle = track.title;
            outer.infoArtist = track.artist;
            outer.infoAlbum = track.album;
        }
        else {
            outer.infoTitle = "";
            outer.infoArtist = "";
            outer.infoAlbum = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Podcast_1620301669_43dded26cb.updateTrackViews(outer);
        outer.infoChanged = true;
        Podcast_1620301669_43dded26cb.prepareDialog(outer);
        // Dialog 2 is shown only after the fields, views and dialog preparation are done, so it
        // opens with current data.
        outer.showDialog(2);
    }
}
