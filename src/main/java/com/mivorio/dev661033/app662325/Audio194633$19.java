package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class Audio194633$19
  implements Runnable
{
  final Audio194633 outer;

  Audio194633$19(Audio194633 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is closed first; the 1 passed to makeText is Toast.LENGTH_LONG.
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
