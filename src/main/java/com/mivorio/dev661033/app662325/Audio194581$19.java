/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info message,
 * using the owner as the Context.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class Audio194581$19 implements Runnable {
    private final Audio194581 owner;

    Audio194581$19(Audio194581 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
