/*
 * Fills the track info fields of Audio194607 from the loaded meta data, then dismisses the busy
 * dialog and shows the info dialog. Title and description always come from the AudioItem.
 */
package com.mivorio.dev661033.app662325;

/**
 * Displays the track's meta data once it has been loaded
 */
final class TrackInfoLoadListener implements TrackInfoListener {
  final Audio194607 audio;
  final AudioItem item;
    
  TrackInfoLoadListener(Audio194607 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

	@Override
	public final void onTrackInfoLoaded(TrackInfo metaData) {
    audio.removeDialog(3);
    audio.stopForegroundCompat();	
    
  	audio.trackInfoTitle = item.title;
  	// A null metaData falls back to empty artist, album and year, the same values
  	// ShowTrackInfoTask sets.
  	if (metaData != null) {
  		audio.trackInfoArtist = metaData.artist;
  		audio.trackInfoAlbum = metaData.album;
    	audio.trackInfoYear = metaData.year;
  	}
  	else {
  		audio.trackInfoArtist = "";
  		audio.trackInfoAlbum = "";
    	audio.trackInfoYear = "";
  	}
  	audio.trackInfoShoutcast = "";
  	audio.trackInfoDescription = item.description;
  			
  	audio.createTaskLogics(audio);

    audio.showingTrackInfo = true;
  	
  	// The busy dialog is dismissed only after all fields are set, just before the info dialog is
  	// shown.
  	audio.dismissBusyDialog();
  	audio.showDialog(2);
	}
	
}
