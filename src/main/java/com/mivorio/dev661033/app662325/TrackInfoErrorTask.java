package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	private final Audio194561 owner;

	TrackInfoErrorTask(Audio194561 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
