package com.mivorio.dev661033.app662325;

/** Called when track info for an item is received */
final class TrackInfoDialogListener implements TrackInfoListener {
	private final AudioItem item;
	private final Audio194571 owner;
	
	TrackInfoDialogListener(final Audio194571 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2, the track info, is shown.
		owner.removeDialog(3);
		owner.setNumericLabels();
		owner.trackTitle = item.title;
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackGenre = trackInfo.genre;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.trackDescription = item.description;
		owner.setTrackInfoMessage();
		owner.showingTrackInfo = true;
		owner.resizeTrackInfoDisplay();
		owner.showDialog(2);
	}	
}
