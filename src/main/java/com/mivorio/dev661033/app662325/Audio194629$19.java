package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class Audio194629$19 implements Runnable {
    final Audio194629 activity;

    Audio194629$19(Audio194629 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        // On failure dialog 3 is closed and a toast is shown instead of dialog 2.
        activity.removeDialog(3);
        
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
