/*
 * Callback that removes dialog 3, calls access$4700, and fills the activity's track-info fields.
 * Title and description always come from the captured item, and shoutcast is always empty. Artist,
 * album and year come from the result, or are empty strings when it is null. It then calls
 * access$4500, sets showingTrackInfo, calls access$4900 and shows dialog 2.
 */
package com.LanmeRo.Best;

final class Podcast_1620301746_6dc4475f6c$16 implements TrackInfoCallback
{

    final Podcast_1620301746_6dc4475f6c this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfoReceived(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Podcast_1620301746_6dc4475f6c.access$4700(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Podcast_1620301746_6dc4475f6c.access$4500(this$0);
        this$0.showingTrackInfo = true;
        Podcast_1620301746_6dc4475f6c.access$4900(this$0);
        this$0.showDialog(2);
    }

    Podcast_1620301746_6dc4475f6c$16(Podcast_1620301746_6dc4475f6c activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
