package com.mivorio.dev661033.app662325;

final class TrackInfoReceiver implements TrackInfoListener {
	private final Audio194561 owner;
	private final AudioItem item;

	TrackInfoReceiver(Audio194561 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		Audio194561.clearTrackInfo(owner);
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
		// Shoutcast text is cleared because this info comes from track tags, not a stream.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio194561.updateTrackInfoViews(owner);

		owner.showingTrackInfo = true;
		Audio194561.refreshTrackInfoState(owner);

		owner.showDialog(2);
	}
}
