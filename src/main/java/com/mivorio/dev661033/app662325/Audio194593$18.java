package com.mivorio.dev661033.app662325;

final class Audio194593$18 implements Runnable {
   final Audio194593 this$0;
   final AudioItem val$currentItem;

   Audio194593$18(Audio194593 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$currentItem = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      // Unlike the listener path, the dialog is prepared before the fields are filled. The text is
      // only refreshed afterwards through updateTrackInfoText.
      this.this$0.prepareTrackInfoDialog();
      this.this$0.trackInfoTitle = this.val$currentItem.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$currentItem.description;
      this.this$0.updateTrackInfoText();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
