/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class Audio194563$19 implements Runnable {
  final Audio194563 activity;

  Audio194563$19(Audio194563 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
