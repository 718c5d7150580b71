package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class AudioInfoErrorTask implements Runnable {
    final Audio194567 owner;

    AudioInfoErrorTask(final Audio194567 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The toast needs the owner as its context, so this must run on the UI thread.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
