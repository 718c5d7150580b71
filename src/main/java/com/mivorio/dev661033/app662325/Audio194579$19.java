/*
 * Closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class Audio194579$19
implements Runnable
{
	final Audio194579 outer;
	
    Audio194579$19
    (
		final Audio194579 outer)
    {
    	this.outer = outer;
    }

    @Override
    public final void run ()
    {
    	outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

}
