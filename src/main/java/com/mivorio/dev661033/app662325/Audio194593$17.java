package com.mivorio.dev661033.app662325;

final class Audio194593$17 implements TrackInfoListener {
   final Audio194593 this$0;
   final AudioItem val$currentItem;

   Audio194593$17(Audio194593 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$currentItem = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // The old dialog 3 is removed before showing dialog 2 with the new track data.
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      this.this$0.trackInfoTitle = this.val$currentItem.title;
      // A null info still shows the dialog, with empty artist, album and year, so a failed lookup
      // behaves like one that found nothing.
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // The Shoutcast field is always cleared because this path only gives file tags.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$currentItem.description;
      this.this$0.updateTrackInfoText();
      this.this$0.showingTrackInfo = true;
      this.this$0.prepareTrackInfoDialog();
      this.this$0.showDialog(2);
   }
}
