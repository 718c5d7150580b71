/*
 * Callback for one audio item's Shoutcast lookup: a result is passed to Audio194610.showTrackInfo
 * together with the activity and the item. Any error code other than the two handled below is
 * ignored.
 */
package com.mivorio.dev661033.app662325;

final class Audio194610$16 implements HtmlFetchTask.ResultCallback
{

  final Audio194610 activity;

  Audio194610$16(Audio194610 activity, AudioItem audioitem)
  {
    this.activity = activity;
    val$item = audioitem;
  }

  @Override
  public final void onResult(ShoutcastInfo shoutcastinfo)
  {
    Audio194610.showTrackInfo(activity, val$item, shoutcastinfo);
  }

  @Override
  public final void onError(String s, int i)
  {
    // keep the raw response for the error codes -3 and -1
    if (i == -3 || i == -1)
    {
      activity.lastBadHtml = s;
    }
  }

  final AudioItem val$item;
}
