package com.mivorio.dev661033.app662325;

/**
 * The page's result is shown for this item.
 */
final class Audio194633$16
  implements HtmlFetchTask.ResultCallback
{
  final Audio194633 outer;
  final AudioItem item;

  Audio194633$16(Audio194633 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onBadHtml(String html, int statusCode)
  {
    // Only status codes -1 and -3 keep the bad HTML on the outer object; other codes drop it.
    if ((statusCode == -1) || (statusCode == -3))
      outer.lastBadHtml = html;
  }

  @Override
  public final void onResult(ShoutcastInfo shoutcastInfo)
  {
    outer.showTrackInfo(item, shoutcastInfo);
  }
}
