package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class Audio194603$19 implements Runnable {
	final Audio194603 owner;

	Audio194603$19(Audio194603 host) {
		this.owner = host;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
