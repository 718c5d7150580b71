/*
 * Shows the track info dialog for an item with only its title and description. Artist, album, year
 * and Shoutcast fields are set empty, so nothing from an earlier track stays on screen.
 */
package com.mivorio.dev661033.app662325;

/**
 * Displays the track info without meta data
 */
final class ShowTrackInfoTask implements Runnable {
  final Audio194607 audio;
  final AudioItem item;
    
  ShowTrackInfoTask(Audio194607 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.stopForegroundCompat();	
    
  	audio.dismissBusyDialog();
  	
  	audio.trackInfoTitle = item.title;
  	audio.trackInfoArtist = "";
  	audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
  	audio.trackInfoShoutcast = "";
  	audio.trackInfoDescription = item.description;

  	// The fields are filled in before createTaskLogics and showDialog run.
  	audio.createTaskLogics(audio);
	
    audio.showingTrackInfo = true;

    audio.showDialog(2);
  }
  
}
