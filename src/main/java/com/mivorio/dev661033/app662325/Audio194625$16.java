package com.mivorio.dev661033.app662325;

final class Audio194625$16 implements HtmlFetchTask.ResultCallback {
  @Override
  public final void  onError(String  s1, int  i) {
    // Only error codes -3 and -1 keep the returned text; other codes are ignored.
    if(i == -3 || i == -1)
      outer.lastBadHtml = s1;
  }

  @Override
  public final void  onResult(ShoutcastInfo  shoutcastinfo) {
    // Shows track info for the item captured when this callback was built.
    outer.showTrackInfo(item, shoutcastinfo);
  }

  final Audio194625  outer;

  final AudioItem  item;

  Audio194625$16(Audio194625  audio194625, AudioItem  audioitem) {
    super();
    outer = audio194625;
    item = audioitem;
  }
}
