package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class TrackInfoErrorTask implements Runnable {
	final Audio194638 activity;

	TrackInfoErrorTask(Audio194638 activity_194638) {
		activity = activity_194638;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
