package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
		final Audio194640 audio;
		TrackInfoErrorRunnable(Audio194640 activity) {
			this.audio = activity;
		}
		@Override
		public final void run() {
			// 3: track info progress dialog
			this.audio.removeDialog(3);
			Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
