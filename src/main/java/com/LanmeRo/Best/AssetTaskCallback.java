/*
 * Implements the callback that receives track details for one AudioItem and stores them in the
 * owner's fields. It removes dialog 3, clears the owner's pending task and track references, and
 * shows dialog 2 with the item's title and description.
 */
package com.LanmeRo.Best;

final class AssetTaskCallback implements TrackInfoCallback
{
    final Podcast_1620301756_da886b5061 owner;
    final AudioItem item;

    AssetTaskCallback(Podcast_1620301756_da886b5061 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        owner.removeDialog(3);

        owner.pendingInfoTask = null;
        owner.pendingTrackInfo = null;

        owner.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year set to empty
        // strings.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always blanked, so no text from a previously shown track stays on
        // screen.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.infoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
