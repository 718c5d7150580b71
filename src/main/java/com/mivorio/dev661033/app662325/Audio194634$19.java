package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class Audio194634$19 implements Runnable {
    final Audio194634 activity;

    Audio194634$19(Audio194634 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The 1 passed here equals Toast.LENGTH_LONG. Dialog 3 is closed first so it does not stay
        // open.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
