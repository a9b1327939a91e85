/*
 * Carries one item through a StreamInfoTask: the status result opens the owner's track info dialog
 * for that item, and errors arrive with the stream URL as their text.
 */
package com.LanmeRo.Best;

final class StreamTaskCallback implements StreamInfoTask.DownloadListener
{
    final Podcast_1620301756_da886b5061 owner;
    final AudioItem item;

    StreamTaskCallback(Podcast_1620301756_da886b5061 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStationInfo(final StationInfo result)
    {
        // After a failure this gets StationInfo.empty() instead of null.
        owner.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onError(final String errorMsg, final int errorCode)
    {
        // Only codes -3 and -1 keep the message in owner.lastBadHtml. Other errors are dropped.
        if( errorCode == -3 ||
            errorCode == -1 ) {
            owner.lastBadHtml = errorMsg;
        }
    }
}
