package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and tells the user the track info could not be fetched.
 */
final class AudioInfoErrorRunnable
implements
Runnable
{
	final Audio194637 audioPlayer;

	AudioInfoErrorRunnable (Audio194637 audio) {
		this.audioPlayer = audio;
	}

	@Override
	public final void run () {
		audioPlayer.removeDialog(3);

		Toast.makeText(audioPlayer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
