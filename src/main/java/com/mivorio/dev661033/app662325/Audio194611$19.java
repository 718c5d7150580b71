/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast, since duration
 * 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class Audio194611$19 implements Runnable
{
	final Audio194611 outer;

	Audio194611$19(final Audio194611 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
