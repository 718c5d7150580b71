/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast; the duration 1
 * equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class Audio194570$19
	implements Runnable
{
	Audio194570$19(Audio194570 pActivity)
	{
		activity = pActivity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	final /* synthetic */ Audio194570 activity;
};
