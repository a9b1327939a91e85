/*
 * Download listener for one captured AudioItem. On success it passes the item and the received
 * StationInfo to access$2700 on the activity. On failure it keeps the string s in the activity's
 * lastBadHtml, and only when the code is -3 or -1.
 */
package com.LanmeRo.Best;

final class Podcast_1620301746_6dc4475f6c$15 implements StreamInfoTask.DownloadListener
{

    final Podcast_1620301746_6dc4475f6c this$0;
    final AudioItem val$item;

    @Override
    public final void onDownloadComplete(StationInfo stationinfo)
    {
        Podcast_1620301746_6dc4475f6c.access$2700(this$0, val$item, stationinfo);
    }

    @Override
    public final void onDownloadFailed(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }

    Podcast_1620301746_6dc4475f6c$15(Podcast_1620301746_6dc4475f6c activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
