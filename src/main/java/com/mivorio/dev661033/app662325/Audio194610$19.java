/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be got.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class Audio194610$19
  implements Runnable
{

  final Audio194610 activity;

  Audio194610$19(Audio194610 audio194610)
  {
    activity = audio194610;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Duration 1 is the library's long toast length.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
