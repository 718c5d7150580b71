package com.mivorio.dev661033.app662325;

/**
 * Receives track info for an item and shows it in the track info dialog.
 */
final class Audio194603$17 implements TrackInfoListener {
	final Audio194603 owner;
	
	Audio194603$17(Audio194603 host, AudioItem item) {
		this.owner = host;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is the one shown while waiting; it is removed before showing dialog 2.
		this.owner.removeDialog(3);

		owner.clearTrackInfo();
		
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshTrackInfoViews();

		// Set before updateTrackInfoDialog so the dialog is built in its track-info state.
		owner.showingTrackInfo = true;
		owner.updateTrackInfoDialog();
		owner.showDialog(2/*DIALOG_TRACK_INFO*/);
	}
	
	private final AudioItem item;
}
