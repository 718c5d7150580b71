package com.mivorio.dev661033.app662325;

/**
 * Callback for HtmlFetchTask that passes loaded stream info and prompt results back to the
 * activity.
 */
final class Audio194642$16
  implements HtmlFetchTask.Listener
{
  final Audio194642 activity;
  final AudioItem item;

  Audio194642$16(Audio194642 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(ShoutcastInfo info)
  {
    Audio194642.access$3100(this.activity, this.item, info);
  }

  @Override
  public final void onPromptResult(String result, int code)
  {
    // Only codes -1 and -3 store the result. Every other code leaves promptResult unchanged.
    if ((code != -3) && (code != -1)) {
      return;
    }
    this.activity.promptResult = result;
  }
}
