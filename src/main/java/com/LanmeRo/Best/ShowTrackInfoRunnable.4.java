/*
 * Fills the owner's track-info fields from an AudioItem alone, then shows dialog 2. Unlike
 * AssetTaskCallback it uses no TrackInfo, so artist, album, year and shoutcast are always blank.
 */
package com.LanmeRo.Best;

final class ShowTrackInfoRunnable implements Runnable
{
    final Podcast_1620301756_da886b5061 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Podcast_1620301756_da886b5061 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);

        Podcast_1620301756_da886b5061.access$4700(owner);

        Podcast_1620301756_da886b5061.access$4900(owner);

        // Blanking the other fields keeps values from a track shown earlier out of the dialog.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Podcast_1620301756_da886b5061.access$4500(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
