package com.mivorio.dev661033.app662325;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved
 */
final class TrackInfoErrorTask implements Runnable {
  final Audio194607 audio;
    
  TrackInfoErrorTask(Audio194607 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
  	// Only removes dialog 3. The busy dialog and foreground state are not touched here.
  	audio.removeDialog(3);
  	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
  		.show();
  }
  
}
