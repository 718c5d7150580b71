package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class Audio194605$19 implements Runnable
{
    final Audio194605 owner;

    Audio194605$19(final Audio194605 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
