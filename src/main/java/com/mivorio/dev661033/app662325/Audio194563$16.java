/*
 * Callback for an HTML fetch: it keeps the returned HTML on the activity when the result code is
 * -3 or -1, and passes Shoutcast info with its item through access$3100.
 */
package com.mivorio.dev661033.app662325;

final class Audio194563$16 implements HtmlFetchTask.ResultCallback {
  final Audio194563 activity;
  final AudioItem item;

  Audio194563$16(Audio194563 activity, AudioItem audioItem) {
    this.activity = activity;
    item = audioItem;
  }

  @Override
  public final void onHtmlResult(String html, int result) {
    if (result == -3 || result == -1) {
      activity.lastBadHtml = html;
    }
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo si) {
    Audio194563.access$3100(activity, item, si);
  }
}
