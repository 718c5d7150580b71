package com.mivorio.dev661033.app662325;

final class Audio194600$16
implements HtmlFetchTask.ResultCallback
{
    final AudioItem val$audioItem;
    final Audio194600 this$0;

    Audio194600$16(Audio194600 audio194600, AudioItem audioItem)
    {
        this.this$0 = audio194600;
        this.val$audioItem = audioItem;
    }
    /**
     * Only results -3 and -1 record the HTML as lastBadHtml; 0 and every other code leave it
     * unchanged.
     */
    @Override
    public final void onFetchResult(String html, int result)
    {
        switch(result)
        {
            case 0:
            default:
                return;

            case -3:
            case -1:
                break;
        }
        this.this$0.lastBadHtml = html;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo)
    {
        // Shoutcast metadata is passed back to the activity together with the item this callback
        // was created for.
        this.this$0.getTrackInfo(this.val$audioItem, shoutcastInfo);
    }
}
