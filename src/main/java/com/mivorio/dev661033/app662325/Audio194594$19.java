package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class Audio194594$19
  implements Runnable
{
  final Audio194594 activity;

  Audio194594$19(Audio194594 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is closed before the long toast reports the failure.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
