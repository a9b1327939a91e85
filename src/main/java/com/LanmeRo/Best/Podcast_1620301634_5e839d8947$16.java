/*
 * A TrackInfoCallback for one AudioItem that removes dialog 3, fills the outer object's info
 * fields from the item and the returned track info, sets infoReady and shows dialog 2.
 */
package com.LanmeRo.Best;

final class Podcast_1620301634_5e839d8947$16
    implements TrackInfoCallback
{

    final Podcast_1620301634_5e839d8947 outer;
    final AudioItem item;

    Podcast_1620301634_5e839d8947$16(Podcast_1620301634_5e839d8947 podcast_1620301634_5e839d8947, AudioItem audioitem)
    {
        outer = podcast_1620301634_5e839d8947;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Podcast_1620301634_5e839d8947.access$4700(outer);
        outer.infoItemTitle = item.title;
        // With no track info, the track title, artist and album become empty strings, so no info
        // field is left null because of a missing result.
        if(trackinfo != null)
        {
            outer.infoTrackTitle = trackinfo.title;
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
        } else
        {
            outer.infoTrackTitle = "";
            outer.infoArtist = "";
            outer.infoAlbum = "";
        }
        outer.infoComment = "";
        outer.infoItemDescription = item.description;
        Podcast_1620301634_5e839d8947.access$4500(outer);
        outer.infoReady = true;
        // Unlike the Runnable in $17, this accessor runs after the fields are filled and infoReady
        // is set.
        Podcast_1620301634_5e839d8947.access$4900(outer);
        outer.showDialog(2);
    }
}
