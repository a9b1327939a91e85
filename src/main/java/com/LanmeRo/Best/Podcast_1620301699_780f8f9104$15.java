/*
 * A download listener, bound to one activity and one AudioItem, hands received station info with
 * that item to access$2700. It keeps an error message only for codes -3 and -1 and ignores all
 * other codes.
 */
package com.LanmeRo.Best;

final class Podcast_1620301699_780f8f9104$15 implements StreamInfoTask.DownloadListener {
  final Podcast_1620301699_780f8f9104 this$0;
  final AudioItem item;
  
  Podcast_1620301699_780f8f9104$15(Podcast_1620301699_780f8f9104 activity, AudioItem audioitem) {
    this$0 = activity;
    this.item = audioitem;
  }

  @Override
  public final void onStationInfo(StationInfo stationinfo)
  {
    Podcast_1620301699_780f8f9104.access$2700(this$0, item, stationinfo);
  }

  @Override
  public final void onError(String msg, int errCode)
  {
    if (errCode == -3 || errCode == -1)
    {
      this$0.streamErrorMessage = msg;
    }
  }
}
