/*
 * Receives the outcome of an HtmlFetchTask for one AudioItem on behalf of an Audio194574: a result
 * is passed with owner and item to Audio194574.access$3100.
 */
package com.mivorio.dev661033.app662325;

final class Audio194574$16 implements HtmlFetchTask.ResultCallback
{
	final Audio194574 owner;
	final AudioItem item;

    Audio194574$16(Audio194574 audio, AudioItem item)
    {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo)
    {
        Audio194574.access$3100(owner, item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 store the returned HTML in owner.lastBadHtml; any other code
        // is ignored.
        if (errorCode != -3 && errorCode != -1)
        {
            return;
        } else
        {
            owner.lastBadHtml = html;
            return;
        }
    }
}
