/*
 * Shows track info for one AudioItem with no loaded details: it removes dialog 3, takes only title
 * and description from the item, blanks the other fields and shows dialog 2. Unlike the $16
 * callback, it prepares the dialog before setting the fields.
 */
package com.LanmeRo.Best;

final class Podcast_1620301620_2fe1207c77$17
    implements Runnable
{
    final Podcast_1620301620_2fe1207c77 activity;
    final AudioItem item;

    Podcast_1620301620_2fe1207c77$17(Podcast_1620301620_2fe1207c77 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearPendingTrack();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoView();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
