/*
 * Receives the outcome of an HtmlFetchTask for one AudioItem on behalf of an Audio194621 instance:
 * a result is passed back together with the item, and some error codes keep the returned HTML.
 */
package com.mivorio.dev661033.app662325;

final class Audio194621$16 implements HtmlFetchTask.ResultCallback {
    final Audio194621 this$0;
    final AudioItem val$item;

    Audio194621$16(Audio194621 audio194621, AudioItem audioItem) {
        this$0 = audio194621;
        val$item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        Audio194621.access$3100(this$0, val$item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int result) {
        switch (result)
        {
        // Only these two codes store the HTML in lastBadHtml; any other code is ignored.
        case -3: 
        case -1: 
            this$0.lastBadHtml = html;
            break;
        }
    }
}
