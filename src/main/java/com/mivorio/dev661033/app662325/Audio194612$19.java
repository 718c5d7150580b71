/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast of duration 1, which
 * is Toast.LENGTH_LONG.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class Audio194612$19
implements Runnable
{

	final Audio194612 audio;

	Audio194612$19(Audio194612 owner)
	{
		audio = owner;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
