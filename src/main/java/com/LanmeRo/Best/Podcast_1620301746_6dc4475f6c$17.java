/*
 * Runnable that shows the same track-info dialog as the $16 callback, using only the item's title
 * and description. Artist, album, year and shoutcast are empty. Unlike $16, it calls access$4900
 * right after access$4700, before any fields are filled.
 */
package com.LanmeRo.Best;

final class Podcast_1620301746_6dc4475f6c$17
    implements Runnable
{

    final Podcast_1620301746_6dc4475f6c this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Podcast_1620301746_6dc4475f6c.access$4700(this$0);
        Podcast_1620301746_6dc4475f6c.access$4900(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Podcast_1620301746_6dc4475f6c.access$4500(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Podcast_1620301746_6dc4475f6c$17(Podcast_1620301746_6dc4475f6c activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
