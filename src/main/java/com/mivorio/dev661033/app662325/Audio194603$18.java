package com.mivorio.dev661033.app662325;

final class Audio194603$18 implements Runnable {
	final Audio194603 owner;
	
	Audio194603$18(Audio194603 host, AudioItem item) {
		this.owner = host;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		
		owner.clearTrackInfo();
		// Here the dialog is updated before the fields are filled in, unlike the listener in
		// Audio194603$17.
		owner.updateTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2/*DIALOG_TRACK_INFO*/);
	}
	
	private final AudioItem item;
}
