package com.mivorio.dev661033.app662325;

/**
 * Listener for when we've got the track info ready for display.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
	
	/**
	 * The object we're calling to display the track info when we've got it
	 */
	final Audio194601 outer;

	/**
	 * The item whose track info is shown
	 */
	final AudioItem item;
	
	/**
	 * @param outer The object we're calling to display the track info when we've got it
	 * @param item The item whose track info is shown
	 */
	TrackInfoLoadedListener(Audio194601 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed before the info dialog 2 is shown, and the playback calls run in the
		// order written.
		outer.removeDialog(3);
		outer.con_bufferWait();

    	
		outer.trackInfoTitle = item.c;
    	// A null trackInfo still shows the dialog, with an empty artist, album and year, and keeps
    	// the item's own title and description.
    	if (trackInfo != null) {
    		outer.trackInfoArtist = trackInfo.c;
    		outer.trackInfoAlbum = trackInfo.d;
    		outer.trackInfoYear = trackInfo.e;
    	} else {
    		outer.trackInfoArtist = "";
    		outer.trackInfoAlbum = "";
    		outer.trackInfoYear = "";
    	}
    	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.d;

    	outer.con_suspend();
		
		outer.showingTrackInfo = true;
        outer.con_paused();
		outer.showDialog(2);		
	}
}
