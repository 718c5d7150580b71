/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class Audio194572$19 implements Runnable
{
    final /* synthetic */ Audio194572 this$0;
    
    Audio194572$19(final Audio194572 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
