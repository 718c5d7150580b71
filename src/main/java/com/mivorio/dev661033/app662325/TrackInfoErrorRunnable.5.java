/*
 * A task for the main thread that closes dialog 3 of the activity and shows a long toast saying
 * track info could not be fetched.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio194613 activity;

	TrackInfoErrorRunnable(Audio194613 activity2) {
		activity = activity2;
	}
	
	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
