package com.mivorio.dev661033.app662325;

/**
 * Fills the track info fields from loaded metadata and swaps the loading dialog for the info
 * dialog.
 */
final class Audio194557InfoLoadedListener implements TrackInfoListener {
	final Audio194557 owner; 
	final AudioItem item;
	
	Audio194557InfoLoadedListener(Audio194557 owner, AudioItem item) {
		this.owner = owner;
		this.item  = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		// Dialog 3 is the loading dialog, dialog 2 shows the track info.
		this.owner.removeDialog(3);
		this.owner.resetTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		// A null info still shows the dialog, with the title and description alone.
		if(info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared, so stale stream data from an earlier item never
		// shows.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.prepareTrackInfo();
		this.owner.showDialog(2);
    }
}
