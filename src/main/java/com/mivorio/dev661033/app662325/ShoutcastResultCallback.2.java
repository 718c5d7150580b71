package com.mivorio.dev661033.app662325;

final class ShoutcastResultCallback implements HtmlFetchTask.ResultCallback
{
  final Audio194609 activity;
  final AudioItem item;

  ShoutcastResultCallback(Audio194609 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Receives the failed text and a result code from the fetch.
   */
  @Override
  public final void onError(String html, int code)
  {
    // Only error codes -3 and -1 keep the received text
    if (code != -3 && code != -1)
    {
      return;
    }
    this.activity.lastBadHtml = html;
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    // Hands the fetched stream info to the activity for display together with the item.
    this.activity.showTrackInfo(this.item, info);
  }
}
