/*
 * A DownloadListener bound to one outer Podcast_1620301634_5e839d8947 instance and one AudioItem,
 * which forwards station info for that item to the outer object.
 */
package com.LanmeRo.Best;

final class Podcast_1620301634_5e839d8947$15
    implements DownloadListener
{

    final Podcast_1620301634_5e839d8947 outer;
    final AudioItem item;

    Podcast_1620301634_5e839d8947$15(Podcast_1620301634_5e839d8947 podcast_1620301634_5e839d8947, AudioItem audioitem)
    {
        outer = podcast_1620301634_5e839d8947;
        item = audioitem;
    }

    @Override
    public final void onStationInfo(StationInfo stationinfo)
    {
        Podcast_1620301634_5e839d8947.access$2700(outer, item, stationinfo);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 store the message in the outer object; other codes are ignored.
        if(code == -3 || code == -1)
            outer.statusMessage = message;
    }
}
