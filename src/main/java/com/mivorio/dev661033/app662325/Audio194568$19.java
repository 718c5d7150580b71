package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class Audio194568$19 implements Runnable {

	final Audio194568 outer;

	Audio194568$19(Audio194568 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
