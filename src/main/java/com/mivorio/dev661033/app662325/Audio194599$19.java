/*
 * Removes dialog 3 and shows a toast saying track info is unavailable; the duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class Audio194599$19 implements Runnable {
   final Audio194599 activity;

   Audio194599$19(Audio194599 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
