package com.mivorio.dev661033.app662325;

/**
 * Passes Shoutcast results back to the activity for the item that was playing when the fetch
 * started.
 */
final class Audio194614$16 implements ShoutcastInfoFetcher.ResultCallback
{
    final /* synthetic */ Audio194614 this$0;
    final /* synthetic */ AudioItem val$playingItem;
    
    Audio194614$16(final Audio194614 this$0, final AudioItem val$playingItem) {
        this.this$0 = this$0;
        this.val$playingItem = val$playingItem;
    }
    
    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        Audio194614.handleShoutcastInfo(this.this$0, this.val$playingItem, shoutcastInfo);
    }
    
    @Override
    public final void onStatus(final String s, final int n) {
        // Only status codes -3 and -1 keep the returned text as lastHtml; other codes are ignored.
        if (n != -3 && n != -1) {
            return;
        }
        this.this$0.lastHtml = s;
    }
}
