/*
 * Runnable that removes the owner's dialog 3 and shows the unable-to-get-track-info message as a
 * long toast, since duration 1 equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class Audio194580$19
    implements Runnable
{
    final Audio194580 owner;

    Audio194580$19(Audio194580 audio194580)
    {
        owner = audio194580;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
