package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class Audio194585$19 implements Runnable {
    final Audio194585 activity;

    Audio194585$19(Audio194585 audio194585) {
        this.activity = audio194585;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration value 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
