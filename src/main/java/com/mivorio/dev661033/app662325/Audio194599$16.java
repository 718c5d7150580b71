/*
 * Fetch callback for one AudioItem: a result is shown as track info, and failures with code -1 or
 * -3 keep the returned HTML in lastBadHtml.
 */
package com.mivorio.dev661033.app662325;

final class Audio194599$16 implements HtmlFetchTask.ResultCallback {
   final Audio194599 activity;
   final AudioItem item;

   Audio194599$16(Audio194599 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onFailure(String html, int code) {
      if(code == -1 || code == -3) {
         this.activity.lastBadHtml = html;
      }

   }

   @Override
   public final void onResult(ShoutcastInfo info) {
      this.activity.showTrackInfo(this.item, info);
   }
}
