package com.mivorio.dev661033.app662325;

/**
 * Fills the owner's track info fields and shows dialog 2 after closing dialog 3.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio194630 owner;
	final AudioItem item;
	
	TrackInfoLoadedListener(final Audio194630 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null info leaves artist, album and year empty rather than carrying values over.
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
		owner.updateTrackInfoDisplay();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);				
	}
}
