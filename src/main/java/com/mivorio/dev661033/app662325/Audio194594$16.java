package com.mivorio.dev661033.app662325;

final class Audio194594$16
  implements Callbacks.ResultCallback
{
  final Audio194594 activity;
  final AudioItem item;

  Audio194594$16(Audio194594 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 store the message; other errors are ignored.
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = message;
  }

  @Override
  public final void onResult(PlaylistResult result)
  {
    this.activity.showTrackInfo(this.item, result);
  }
}
