/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info toast; a duration of 1
 * equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio194573 activity;

    TrackInfoErrorToast(Audio194573 audio194573) {
        this.activity = audio194573;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
