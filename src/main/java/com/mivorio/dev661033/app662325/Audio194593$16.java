package com.mivorio.dev661033.app662325;

final class Audio194593$16 implements ShoutcastInfoFetcher.ResultCallback {
   final Audio194593 this$0;
   final AudioItem val$currentItem;

   Audio194593$16(Audio194593 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$currentItem = item;
   }

   @Override
   public final void onResult(ShoutcastInfo info) {
      this.this$0.showTrackInfo(this.val$currentItem, info);
   }

   @Override
   public final void onError(String html, int code) {
      // The html is stored only for error codes -3 and -1; other error codes are ignored.
      if(code == -3 || code == -1) {
         this.this$0.lastBadHtml = html;
      }

   }
}
