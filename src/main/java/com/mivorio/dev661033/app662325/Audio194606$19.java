package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class Audio194606$19
	implements Runnable {

	final Audio194606 owner;

	Audio194606$19(Audio194606 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast, as the duration value 1 is Toast.LENGTH_LONG.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
