package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * Runnable for displaying a message saying we can't get the track info when we try.
 */
final class TrackInfoErrorRunnable implements Runnable {
	
	/**
	 * The object we're calling to display the error message
	 */
	final Audio194601 outer;

	/**
	 * @param outer The object we're calling to display the error message
	 */
	TrackInfoErrorRunnable(Audio194601 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Only dialog 3 is closed and a long toast is shown; no fields change and no dialog opens.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}
}
