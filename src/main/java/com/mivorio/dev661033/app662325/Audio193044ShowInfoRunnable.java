package com.mivorio.dev661033.app662325;

/**
 * Shows track info using only the item's own title and description, with no loaded metadata.
 */
final class Audio193044ShowInfoRunnable implements Runnable {
	final Audio193044 owner;
	final AudioItem item;
	
	Audio193044ShowInfoRunnable(Audio193044 owner, AudioItem item) {
		this.owner = owner;
		this.item  = item;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is the loading dialog, dialog 2 shows the track info.
		this.owner.removeDialog(3);
		this.owner.resetTrackInfo();
		// Here prepareTrackInfo runs before the fields are set, the reverse of the order used by
		// the info-loaded listener.
		this.owner.prepareTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
