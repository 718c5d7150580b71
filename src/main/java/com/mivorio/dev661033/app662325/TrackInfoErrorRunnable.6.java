package com.mivorio.dev661033.app662325;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	@Override
	public final void run() { owner.removeDialog(3);  Toast.makeText( owner  , R.string.unable_to_get_track_info ,  1 ).show(); }

	TrackInfoErrorRunnable(Audio194618 c) { owner = c; }

 	 final Audio194618 owner ;
	}
