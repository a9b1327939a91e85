/*
 * Shows the track info dialog for an audio item with no fetched details: only the item's title and
 * description are used, and the artist, album, year and Shoutcast fields are set to empty strings.
 */
package com.LanmeRo.Best;

final class Podcast_1620301687_065a830e3c$17 implements Runnable
{

    private final Podcast_1620301687_065a830e3c outer;
    private final AudioItem item;

    Podcast_1620301687_065a830e3c$17(Podcast_1620301687_065a830e3c outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.createDialogIf();

        // Unlike the TrackInfoCallback version, this selects the dialog before the fields are
        // filled and prepared.
        outer.selectTrackInfoDialog();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.prepareTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
