package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class Audio194600$19
implements Runnable
{
    final Audio194600 this$0;

    Audio194600$19(Audio194600 audio194600)
    {
        this.this$0 = audio194600;
    }
    @Override
    public final void run()
    {
        // Dialog 3 is removed before the failure is shown; the toast duration 1 means
        // Toast.LENGTH_LONG.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
