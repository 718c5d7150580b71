package com.mivorio.dev661033.app662325;

final class Audio194600$18
implements Runnable
{
    final AudioItem val$audioItem;
    final Audio194600 this$0;

    Audio194600$18(Audio194600 audio194600, AudioItem audioItem)
    {
        this.this$0 = audio194600;
        this.val$audioItem = audioItem;
    }
    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        this.this$0.hideLyrics();
        // This timer is cancelled further down and never restarted, so this path shows the dialog
        // with no automatic dismiss.
        this.this$0.startTrackInfoDismissTimer();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // This fallback shows only the item's own title and description.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.cancelTrackInfoDismissTimer();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
