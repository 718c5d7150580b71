package com.mivorio.dev661033.app662325;

/**
 * Runnable for when we can't get the track info, for display on the ui thread.
 */
final class ShowTrackInfoRunnable implements Runnable {
	
	/**
	 * The object we're calling to display the track info
	 */
	final Audio194601 outer;

	/**
	 * The item whose track info is shown
	 */
	final AudioItem item;
	/**
	 * @param outer The object we're calling to display the track info
	 * @param item The item whose track info is shown
	 */
	ShowTrackInfoRunnable(Audio194601 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same display as TrackInfoLoadedListener with no track info, except that con_paused runs
		// before the fields are set.
		outer.removeDialog(3);
		outer.con_bufferWait();
		outer.con_paused();
    	outer.trackInfoTitle = item.c;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
    	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.d;

    	outer.con_suspend();
		
		outer.showingTrackInfo = true;
		outer.showDialog(2);		
	}
}
