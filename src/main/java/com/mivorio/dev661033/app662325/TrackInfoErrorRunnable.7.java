/*
 * Removes dialog 3 on the activity and shows a toast with the text
 * R.string.unable_to_get_track_info.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(Audio194624 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio194624 outer;
}
