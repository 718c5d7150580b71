package com.mivorio.dev661033.app662325;

/** Runnable that shows the track info dialog without fetched details */
final class ShowTrackInfoRunnable implements Runnable {
	private final Audio194571 owner;
	private final AudioItem item;

	ShowTrackInfoRunnable(final Audio194571 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.setNumericLabels();
		owner.resizeTrackInfoDisplay();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackDescription = item.description;
		owner.setTrackInfoMessage();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
};
