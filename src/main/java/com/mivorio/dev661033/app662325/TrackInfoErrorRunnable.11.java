/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched; 1 is the value of
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{

    final Audio194643 owner;

    TrackInfoErrorRunnable(Audio194643 audio194643)
    {
        owner = audio194643;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, com.mivorio.dev661033.app662325.R.string.unable_to_get_track_info, 1).show();
    }
}
