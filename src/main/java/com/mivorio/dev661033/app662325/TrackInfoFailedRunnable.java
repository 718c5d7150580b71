/*
 * Dismisses dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio194604 activity;

	TrackInfoFailedRunnable(Audio194604 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
