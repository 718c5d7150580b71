package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast when track info could not be fetched.
 */
final class TrackInfoErrorRunnable
implements Runnable {
    final Audio194631 audio;

    TrackInfoErrorRunnable(Audio194631 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
