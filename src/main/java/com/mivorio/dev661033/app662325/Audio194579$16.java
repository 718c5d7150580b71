/*
 * Receives the outcome of an HtmlFetchTask for one AudioItem: a ShoutcastInfo result goes to
 * Audio194579.showTrackInfo, and on error the HTML is kept in lastBadHtml only for codes -3 and
 * -1.
 */
package com.mivorio.dev661033.app662325;

final class Audio194579$16
implements HtmlFetchTask.ResultCallback
{
    final Audio194579 outer;
    final AudioItem item;

    Audio194579$16 (final Audio194579 audio194579, final AudioItem item)
    {
        outer = audio194579;
        this.item = item;
    }

    @Override
    public final void onResult (ShoutcastInfo shoutcastInfo)
    {
       	Audio194579.showTrackInfo(outer, item, shoutcastInfo);
    }

    @Override
    public final void onError (String htmlCode, int rc)
    {
        if (rc == -3 || rc == -1)
        {
        	outer.lastBadHtml = htmlCode;
        }
    }
}
