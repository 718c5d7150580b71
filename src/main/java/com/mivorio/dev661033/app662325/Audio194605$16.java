package com.mivorio.dev661033.app662325;

final class Audio194605$16 implements ShoutcastInfoTask.Callback
{
    final Audio194605 owner;
    final AudioItem                  item;

    Audio194605$16(final Audio194605 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(final ShoutcastInfo info)
    {
        // Forwards the received stream info to the owner along with the item this callback was
        // created for.
        Audio194605.access$3100(owner, item, info);
    }

    @Override
    public final void onStatus(final String html, final int status)
    {
        // The response text is kept only for status -3 and -1; any other status is ignored.
        if (status == -3 || status == -1)
        {
            owner.shoutcastResponse = html;
        }
    }
}
