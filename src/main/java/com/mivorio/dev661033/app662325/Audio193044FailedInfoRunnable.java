package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * Closes the loading dialog and tells the user the track info could not be loaded.
 */
final class Audio193044FailedInfoRunnable implements Runnable {
	final Audio193044 owner;
	
	Audio193044FailedInfoRunnable(Audio193044 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is the loading dialog.
		this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
