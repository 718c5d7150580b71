package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class Audio194620$19
    implements Runnable
{

    final Audio194620 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio194620$19(Audio194620 audio)
    {
        this$0 = audio;
    }
}
