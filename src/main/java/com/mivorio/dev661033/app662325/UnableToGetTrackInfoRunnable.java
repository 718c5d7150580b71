/*
 * Dismisses the progress dialog and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	/**
	 * Must match the progress dialog ID used by the other track-info classes.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private final Audio194596 audio;

	UnableToGetTrackInfoRunnable(Audio194596 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
