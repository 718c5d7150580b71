package com.mivorio.dev661033.app662325;

final class Audio194600$17
implements TrackInfoListener
{
    final AudioItem val$audioItem;
    final Audio194600 this$0;

    Audio194600$17(Audio194600 audio194600, AudioItem audioItem)
    {
        this.this$0 = audio194600;
        this.val$audioItem = audioItem;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is dismissed before track-info dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.hideLyrics();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        if (trackInfo != null)
        {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        // The dismiss timer is reset before it starts, so only one countdown is ever running.
        this.this$0.cancelTrackInfoDismissTimer();
        this.this$0.showingTrackInfo = true;
        this.this$0.startTrackInfoDismissTimer();
        this.this$0.showDialog(2);
    }
}
