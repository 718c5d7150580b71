package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class TrackInfoFailureRunnable implements Runnable {

    final Audio194565 activity;

    TrackInfoFailureRunnable(Audio194565 activity) {
        this.activity = activity;
    }

    @Override public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
