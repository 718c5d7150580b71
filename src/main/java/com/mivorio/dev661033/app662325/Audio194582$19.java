/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class Audio194582$19 implements Runnable
{
  final Audio194582 audio;

  Audio194582$19(Audio194582 paramAudio194582)
  {
    this.audio = paramAudio194582;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
