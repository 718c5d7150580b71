/*
 * Callback for an HtmlFetchTask bound to one owner and one item: a result goes with the item to
 * owner.showTrackInfo, and error codes -3 or -1 save the returned HTML on owner.lastBadHtml; other
 * codes are ignored.
 */
package com.mivorio.dev661033.app662325;

final class Audio194580$16
    implements HtmlFetchTask.ResultCallback
{
    final AudioItem item;
    final Audio194580 owner;

    Audio194580$16(Audio194580 audio194580, AudioItem audioitem)
    {
        owner = audio194580;
        item = audioitem;
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
        {
            owner.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        owner.showTrackInfo(item, shoutcastinfo);
    }
}
