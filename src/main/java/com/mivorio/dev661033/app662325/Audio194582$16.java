/*
 * Callback for an HTML fetch about one AudioItem: a result goes to a helper of the held
 * Audio194582 together with that item, and an error may record its message.
 */
package com.mivorio.dev661033.app662325;

final class Audio194582$16 implements HtmlFetchTask.ResultCallback
{
  final Audio194582 audio;
  final AudioItem item;

  Audio194582$16(Audio194582 paramAudio194582, AudioItem paramAudioItem)
  {
    this.audio = paramAudio194582;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(ShoutcastInfo paramShoutcastInfo)
  {
    Audio194582.access$3100(this.audio, this.item, paramShoutcastInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the message in lastBadHtml; any other code is ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.audio.lastBadHtml = paramString;
  }
}
