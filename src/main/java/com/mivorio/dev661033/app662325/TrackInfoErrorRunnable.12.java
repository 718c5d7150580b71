package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio194646 activity;

	TrackInfoErrorRunnable(Audio194646 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast so it does not stay open after the failure.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
