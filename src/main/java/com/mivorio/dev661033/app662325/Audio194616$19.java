/*
 * Removes dialog 3 and shows a toast saying the track info could not be retrieved.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class Audio194616$19
    implements Runnable
{

    final Audio194616 owner;

    Audio194616$19(Audio194616 audio194616)
    {
        owner = audio194616;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
