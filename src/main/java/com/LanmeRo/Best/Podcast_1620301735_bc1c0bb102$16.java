/*
 * Track-info callback that removes dialog 3, fills the outer track-info fields from the item and
 * the returned TrackInfo, marks track info as shown and then opens dialog 2.
 */
package com.LanmeRo.Best;

final class Podcast_1620301735_bc1c0bb102$16
    implements TrackInfoCallback
{
    final Podcast_1620301735_bc1c0bb102 outer;
    final AudioItem item;

    Podcast_1620301735_bc1c0bb102$16(Podcast_1620301735_bc1c0bb102 podcast_1620301735_bc1c0bb102, AudioItem audioitem)
    {
        outer = podcast_1620301735_bc1c0bb102;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Podcast_1620301735_bc1c0bb102.access$4700(outer);
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so dialog 2 does not show values left over
        // from an earlier item.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Podcast_1620301735_bc1c0bb102.access$4500(outer);
        // The flag is set after every field is filled and before the dialog opens.
        outer.showingTrackInfo = true;
        Podcast_1620301735_bc1c0bb102.access$4900(outer);
        outer.showDialog(2);
    }
}
