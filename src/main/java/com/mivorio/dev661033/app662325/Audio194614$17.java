package com.mivorio.dev661033.app662325;

final class Audio194614$17 implements TrackInfoListener
{
    final /* synthetic */ Audio194614 this$0;
    final /* synthetic */ AudioItem val$playingItem;
    
    Audio194614$17(final Audio194614 this$0, final AudioItem val$playingItem) {
        this.this$0 = this$0;
        this.val$playingItem = val$playingItem;
    }
    
    /**
     * Fills and shows the track info dialog, using empty strings for artist, album and year when
     * no track info was found.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // The progress dialog (3) is removed before the info dialog (2) is shown.
        this.this$0.removeDialog(3);
        Audio194614.resetTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$playingItem.title;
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
        this.this$0.trackInfoDescription = this.val$playingItem.description;
        Audio194614.fillTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio194614.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
