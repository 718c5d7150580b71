/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class Audio194578$19 implements Runnable 
{
	final Audio194578 audio;
	Audio194578$19(Audio194578 audio) { this.audio = audio; } 
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
