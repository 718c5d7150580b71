package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast saying the track info could not be loaded.
 */
final class AudioInfoErrorTask implements Runnable {
    final Audio194635 activity;

    AudioInfoErrorTask(Audio194635 audio194635)
    {
        activity = audio194635;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
