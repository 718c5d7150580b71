package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio194622 activity;

	TrackInfoErrorTask(final Audio194622 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 before the failure toast is shown.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
