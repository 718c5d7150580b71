/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class Audio194615$19
  implements Runnable
{
  Audio194615$19( final Audio194615 audio )
  {
    this.audio = audio;
  }
  
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  
  private final Audio194615 audio;
}
