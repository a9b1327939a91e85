/*
 * Fills the outer object's track info fields from a TrackInfo result, or with empty strings when
 * the result is null, then prepares, selects and shows the dialog. The title and description
 * always come from the audio item, and the Shoutcast field is cleared in both cases.
 */
package com.LanmeRo.Best;

final class Podcast_1620301687_065a830e3c$16 implements TrackInfoCallback
{

    private final Podcast_1620301687_065a830e3c outer;
    private final AudioItem item;

    Podcast_1620301687_065a830e3c$16(Podcast_1620301687_065a830e3c outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.createDialogIf();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.prepareTrackInfoDialog();
        // The flag is set before showDialog runs.
        outer.showingTrackInfo = true;

        outer.selectTrackInfoDialog();
        outer.showDialog(2);
    }
}
