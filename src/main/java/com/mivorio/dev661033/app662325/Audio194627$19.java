/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final  class Audio194627$19 implements Runnable {
    final  Audio194627 audio;

     Audio194627$19( Audio194627 activity) {
        this.audio = activity;
    }

    @Override
     public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
