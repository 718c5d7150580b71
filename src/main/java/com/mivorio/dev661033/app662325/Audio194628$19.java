/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class Audio194628$19 implements Runnable {

	final Audio194628 this$0;

	Audio194628$19(final Audio194628 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
