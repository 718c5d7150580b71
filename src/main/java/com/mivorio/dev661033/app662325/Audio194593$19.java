package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class Audio194593$19 implements Runnable {
   final Audio194593 this$0;

   Audio194593$19(Audio194593 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // The value 1 is the Toast.LENGTH_LONG constant. Dialog 3 is dismissed before the failure
      // message is shown.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
