package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class Audio194642$19
  implements Runnable
{
  final Audio194642 activity;

  Audio194642$19(Audio194642 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
