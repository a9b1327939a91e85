/*
 * Fills the activity's track-info fields for one AudioItem after removing dialog 3, then shows
 * dialog 2. Title and description always come from the item. Artist, album and year come from the
 * TrackInfo, or become empty strings when it is null, and the shoutcast field is always cleared.
 * The view is refreshed and showingTrackInfo set before the dialog is prepared and shown.
 */
package com.LanmeRo.Best;

final class Podcast_1620301620_2fe1207c77$16 implements TrackInfoCallback
{
    final Podcast_1620301620_2fe1207c77 activity;
    final AudioItem item;

    Podcast_1620301620_2fe1207c77$16(Podcast_1620301620_2fe1207c77 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.clearPendingTrack();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoView();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
