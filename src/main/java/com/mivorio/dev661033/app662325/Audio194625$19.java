package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class Audio194625$19 implements Runnable {
  @Override
  public final void  run() {
    // Dismisses the pending dialog and tells the user the track info could not be fetched.
    outer.removeDialog(3);
    Toast  toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
    toast.show();
  }

  final Audio194625  outer;

  Audio194625$19(Audio194625  audio194625) {
    super();
    outer = audio194625;
  }
}
