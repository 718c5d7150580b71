/*
 * Result callback bound to one Audio194616 and one AudioItem. A result goes to the owner's
 * access$3100 along with the item. An error with code -3 or -1 stores its text in
 * owner.lastBadHtml; any other code is ignored.
 */
package com.mivorio.dev661033.app662325;

final class Audio194616$16 implements HtmlFetchTask.ResultCallback
{
    final Audio194616 owner;
    final AudioItem item;

    Audio194616$16(Audio194616 audio194616, AudioItem audioitem)
    {
        owner = audio194616;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        Audio194616.access$3100(owner, item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
