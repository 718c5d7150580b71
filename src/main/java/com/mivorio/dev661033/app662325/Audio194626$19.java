/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class Audio194626$19 implements Runnable {
    final Audio194626 audio;

	Audio194626$19(final Audio194626 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
