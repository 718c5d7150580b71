/*
 * Fallback that removes dialog 3 and shows dialog 2 with only the item's title and description.
 */
package com.mivorio.dev661033.app662325;

final class Audio194572$18 implements Runnable
{
    final /* synthetic */ Audio194572 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio194572$18(final Audio194572 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio194572.access$4900(this.this$0);
        Audio194572.access$5200(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // Artist, album, year and Shoutcast text are cleared so nothing from an earlier track
        // remains.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio194572.access$4700(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
