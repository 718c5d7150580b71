package com.mivorio.dev661033.app662325;

/**
 * Shows the track info dialog with only the item's title and description, leaving the other fields
 * empty.
 */
final class Audio194614$18 implements Runnable
{
    final /* synthetic */ Audio194614 this$0;
    final /* synthetic */ AudioItem val$playingItem;
    
    Audio194614$18(final Audio194614 this$0, final AudioItem val$playingItem) {
        this.this$0 = this$0;
        this.val$playingItem = val$playingItem;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio194614.resetTrackInfo(this.this$0);
        // Unlike the listener path, the dialog is prepared before the fields are filled.
        Audio194614.prepareTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.val$playingItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$playingItem.description;
        Audio194614.fillTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
