package com.mivorio.dev661033.app662325;

final class ClearTrackInfoTask implements Runnable {
	private final Audio194561 owner;
	private final AudioItem item;

	ClearTrackInfoTask(Audio194561 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// State is refreshed before the fields are refilled, unlike TrackInfoReceiver, which
		// refreshes afterwards.
		Audio194561.clearTrackInfo(owner);
		Audio194561.refreshTrackInfoState(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio194561.updateTrackInfoViews(owner);

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
