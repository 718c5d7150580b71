package com.mivorio.dev661033.app662325;

/**
 * Stores the response text for the two error codes -3 and -1; a result is passed on with the
 * captured item.
 */
final class Audio194620$16
    implements ShoutcastInfoFetcher.ResultCallback
{

    final Audio194620 this$0;
    final AudioItem val$a;

    @Override
    public final void onPlaylistError(String s, int ai)
    {
        boolean flag;
        if (ai == -3)
            flag = true;
        else
            flag = false;
        if (ai == -1)
            flag = true;
        // Only codes -3 and -1 keep the text; other codes leave lastBadHtml unchanged.
        if (flag)
            this$0.lastBadHtml = s;
    }

    @Override
    public final void onPlaylistResult(ShoutcastInfo shoutcastinfo)
    {
        Audio194620.access$3100(this$0, val$a, shoutcastinfo);
    }

    Audio194620$16(Audio194620 audio, AudioItem item)
    {
        this$0 = audio;
        val$a = item;
    }
}
