package com.mivorio.dev661033.app662325;

/**
 * Callback for an HTML fetch made for one audio item; a result is handed back to the activity.
 */
final class Audio194617$16 implements HtmlFetchTask.ResultCallback
{
  final Audio194617 activity;
  final AudioItem item;

  Audio194617$16(Audio194617 paramAudio194617, AudioItem paramAudioItem)
  {
    this.activity = paramAudio194617;
    this.item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep the returned HTML as lastBadHtml; all other codes are
    // ignored.
    switch (paramInt)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.activity.lastBadHtml = paramString;
  }

  @Override
  public final void onResult(ShoutcastInfo paramShoutcastInfo)
  {
    Audio194617.access$3100(this.activity, this.item, paramShoutcastInfo);
  }
}
