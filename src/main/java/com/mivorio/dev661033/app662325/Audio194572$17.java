/*
 * Handles loaded track info for one captured item by removing dialog 3 and filling the owner's
 * track-info fields from the item and the result. It then shows dialog 2.
 */
package com.mivorio.dev661033.app662325;

final class Audio194572$17 implements TrackInfoListener
{
    final /* synthetic */ Audio194572 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio194572$17(final Audio194572 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio194572.access$4900(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // When no track info arrives, artist, album and year are cleared to empty strings so
        // values from an earlier track do not show. Title and description always come from the
        // item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio194572.access$4700(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio194572.access$5200(this.this$0);
        this.this$0.showDialog(2);
    }
}
