/*
 * A Runnable for one AudioItem that shows dialog 2 with only the item's title and description,
 * leaving every track info field empty.
 */
package com.LanmeRo.Best;

final class Podcast_1620301634_5e839d8947$17
    implements Runnable
{

    final Podcast_1620301634_5e839d8947 outer;
    final AudioItem item;

    Podcast_1620301634_5e839d8947$17(Podcast_1620301634_5e839d8947 podcast_1620301634_5e839d8947, AudioItem audioitem)
    {
        outer = podcast_1620301634_5e839d8947;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Podcast_1620301634_5e839d8947.access$4700(outer);
        // Here access$4900 runs before the info fields are filled and before infoReady is set, the
        // reverse of the order in $16.
        Podcast_1620301634_5e839d8947.access$4900(outer);
        outer.infoItemTitle = item.title;
        outer.infoTrackTitle = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoItemDescription = item.description;
        Podcast_1620301634_5e839d8947.access$4500(outer);
        outer.infoReady = true;
        outer.showDialog(2);
    }
}
