package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio194592$19 implements Runnable {
	final Audio194592 audio;
    @Override
	public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

	Audio194592$19(Audio194592 audio) {
		this.audio = audio;
	}
}
