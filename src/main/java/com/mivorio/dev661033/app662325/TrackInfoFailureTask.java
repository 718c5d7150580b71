/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {

    final Audio194577 owner;

    TrackInfoFailureTask(Audio194577 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
