/*
 * Handles the download for one AudioItem: a result goes to the activity to show track info, error
 * codes -3 and -1 store the message in lastBadHtml, and other codes are ignored.
 */
package com.LanmeRo.Best;

final class Podcast_1620301620_2fe1207c77$15 implements Downloader.DownloadListener
{
    final Podcast_1620301620_2fe1207c77 activity;
    final AudioItem item;

    Podcast_1620301620_2fe1207c77$15(Podcast_1620301620_2fe1207c77 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result)
    {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadError(String message, int code)
    {
        if (code == -3 || code == -1)
        {
            activity.lastBadHtml = message;
        }
    }
}
