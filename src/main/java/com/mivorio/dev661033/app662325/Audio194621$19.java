/*
 * Removes dialog 3 and shows a toast built from the unable_to_get_track_info string.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class Audio194621$19 implements Runnable {
    final Audio194621 this$0;

    Audio194621$19(Audio194621 audio194621) {
        this$0 = audio194621;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
