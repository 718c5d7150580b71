package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audio194609 activity;

  TrackInfoErrorRunnable(Audio194609 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG; the progress dialog 3 is removed first.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
