package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and tells the user that track info could not be fetched; 1 is
 * Toast.LENGTH_LONG.
 */
final class Audio194645$19 implements Runnable {

	/* synthetic field */
	final Audio194645 this$0;

	Audio194645$19(final Audio194645 audio194645) {
		this.this$0 = audio194645;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
