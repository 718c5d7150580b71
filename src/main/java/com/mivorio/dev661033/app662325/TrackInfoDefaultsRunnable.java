package com.mivorio.dev661033.app662325;

/**
 * Shows dialog 2 with only the item's title and description, other fields empty.
 */
final class TrackInfoDefaultsRunnable implements Runnable {
	final Audio194630 owner;
	final AudioItem item;
	
	TrackInfoDefaultsRunnable(final Audio194630 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// Unlike TrackInfoLoadedListener, the dialog is prepared before the fields are set.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoDisplay();
		owner.showingTrackInfo = true;
		owner.showDialog(2);				
	}
}
