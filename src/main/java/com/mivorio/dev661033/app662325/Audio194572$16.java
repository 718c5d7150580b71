/*
 * Receives the result of fetching Shoutcast info for one captured item and passes it on to the
 * owning Audio194572.
 */
package com.mivorio.dev661033.app662325;

final class Audio194572$16 implements HtmlFetchTask.ResultCallback
{
    final /* synthetic */ Audio194572 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio194572$16(final Audio194572 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        Audio194572.access$3100(this.this$0, this.val$item, shoutcastInfo);
    }
    
    @Override
    public final void onError(final String lastFailedUrl, final int n) {
        // Only error codes -3 and -1 record the failed URL on the owner; every other code is
        // ignored.
        switch (n) {
            default: {
                break;
            }
            case -3:
            case -1: {
                this.this$0.lastFailedUrl = lastFailedUrl;
            }
        }
    }
}
