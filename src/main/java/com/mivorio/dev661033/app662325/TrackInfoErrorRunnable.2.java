/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained; no track-info
 * fields are changed.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio194590 activity;
	
	TrackInfoErrorRunnable(Audio194590 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
