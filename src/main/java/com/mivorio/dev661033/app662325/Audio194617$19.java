package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * Takes down dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio194617$19 implements Runnable
{
  final Audio194617 activity;

  Audio194617$19(Audio194617 paramAudio194617)
  {
    this.activity = paramAudio194617;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
