package com.LanmeRo.Best;

/**
 * Passes the station status of an audio item back to the activity and keeps
 * the HTML of a failed request.
 */
final class Podcast_1620301687_065a830e3c$15 implements StreamInfoTask.DownloadListener
{
    private final Podcast_1620301687_065a830e3c outer;
    private final AudioItem item;

    Podcast_1620301687_065a830e3c$15(Podcast_1620301687_065a830e3c outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(StationInfo result)
    {
        outer.onStatusResult(item, result);
    }

    @Override
    public final void onError(String html, int errorType)
    {
        // The HTML is kept only for error types -3 and -1. Other errors leave lastBadHtml
        // unchanged.
        if (errorType == -3 || errorType  == -1)
        {
            outer.lastBadHtml = html;
        }
    }
}
