package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/** Runnable for sending error message to UI from background thread */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio194571 owner;

	TrackInfoErrorRunnable(final Audio194571 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
   		Toast.makeText(owner, R.string.unable_to_get_track_info,
   			Toast.LENGTH_LONG).show();
	}
};
