/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
	
	final Audio194598 activity;
	
	TrackInfoFailedTask(Audio194598 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
